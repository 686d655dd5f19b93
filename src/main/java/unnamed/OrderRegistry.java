/*
 * Runs network diagnostics and reports the results as analytics page-name events. Callers reach it
 * through a lazily built singleton. runNetworkChecks starts five background threads that ping or
 * probe three configured hosts, then starts a traceroute. Each check first reports its bare tag
 * and then a result tag. Ping output and exception text are Base64-encoded into the event name by
 * reportEncodedEvent. pingHost instead sends a JSON report. A separate static map tracks pending
 * keys and is shared by every caller.
 */
package unnamed;

import android.util.Base64;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;

import org.json.JSONObject;

public class OrderRegistry {

    // The probed hosts are settings (res/values/api_settings.xml) that point at this machine.
    private static final String BEIJING_HOST = setting(R.string.probe_host_beijing);
    private static final String SHENZHEN_HOST = setting(R.string.probe_host_shenzhen);
    private static final String BAIDU_HOST = setting(R.string.probe_host_public);

    private static String setting(int id) {
        return LeshangxueApplication.getGlobalContext().getString(id);
    }

    private OrderRegistry() {
    }

    /**
     * The tag carries the tutor id, for example 42 gives "WBCheck_TracrouteBeijing_42".
     */
    public void traceBeijingRoute(int tutorId) {
        new TraceRouteTask(BEIJING_HOST, "WBCheck_TracrouteBeijing_" + tutorId).execute();
    }

    /**
     * Runs a four-packet ping on a new thread and logs a single JSON report under
     * "wb_test_network". The report holds the tutor id, network availability, the current epoch
     * millis, the status and the full output. Any exception ends the thread with no report.
     */
    public void pingHost(final int tutorId, final String host) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Process process;
                try {
                    process = Runtime.getRuntime().exec("/system/bin/ping -c 4 " + host);
                    int status = process.waitFor();
                    StringBuffer result = new StringBuffer();
                    // Exit status 0 means success; any other code means failed.
                    String pingStatus = status == 0 ? "success" : "failed";
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        result.append(line + "\n");
                    }
                    JSONObject report = new JSONObject();
                    report.put("tutor_id", tutorId);
                    report.put("network_available", NetworkUtils.isNetworkAvailable());
                    report.put("re_connect_time", System.currentTimeMillis());
                    report.put("ping_status", pingStatus);
                    report.put("ping_result", result.toString());
                    StatisticsReporter.logWithMessage("wb_test_network", report.toString());
                } catch (Exception e) {
                }

            }
        }).start();
    }

    /**
     * Returns as soon as the threads and the traceroute have started; nothing is joined, so the
     * order of reports across checks is not fixed. Example for tutorId 42: the first thread
     * reports "WBCheck_PingBeijing_42" and then "WBCheck_PingBeijing_42_success_" followed by the
     * encoded output.
     */
    public void runNetworkChecks(final int tutorId) {

        Thread t1 = new Thread(new Runnable() {
            @Override
            public void run() {
                String tag = "WBCheck_PingBeijing_" + tutorId;
                reportEvent(tag);
                pingAndReport(BEIJING_HOST, tag);
            }
        });

        Thread t2 = new Thread(new Runnable() {
            @Override
            public void run() {
                String tag = "WBCheck_PingShenzhen_" + tutorId;
                reportEvent(tag);
                pingAndReport(SHENZHEN_HOST, tag);
            }
        });

        Thread t3 = new Thread(new Runnable() {
            @Override
            public void run() {
                String tag = "WBCheck_PingBaidu_" + tutorId;
                reportEvent(tag);
                pingAndReport(BAIDU_HOST, tag);
            }
        });

        Thread t4 = new Thread(new Runnable() {
            @Override
            public void run() {
                String tag = "WBCheck_ReachableBeijing_" + tutorId;
                reportEvent(tag);
                checkReachable(BEIJING_HOST, tag);
            }
        });

        Thread t5 = new Thread(new Runnable() {
            @Override
            public void run() {
                String tag = "WBCheck_ReachableShenzhen_" + tutorId;
                reportEvent(tag);
                checkReachable(SHENZHEN_HOST, tag);
            }
        });

        t1.start();
        t2.start();
        t3.start();
        t4.start();
        t5.start();

        traceBeijingRoute(tutorId);
    }

    /**
     * SingletonHolder is initialised on the first call here, which creates the single instance.
     */
    public static OrderRegistry getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private void pingAndReport(final String host, final String tag) {
        execAndReport("/system/bin/ping -c 4 " + host, tag);
    }

    /**
     * The tag gets "_success" or "_failed" from the exit status, and the command's standard output
     * becomes the encoded text. An I/O or interrupt failure is reported as tag + "_Exception" with
     * the exception text. Empty output is dropped by reportEncodedEvent, so such a run leaves only
     * the bare tag event.
     */
    private void execAndReport(String cmd, String tag) {
        try {
            Process process = Runtime.getRuntime().exec(cmd);
            int status = process.waitFor();
            StringBuffer result = new StringBuffer();
            String resultTag = tag + "_" + (status == 0 ? "success" : "failed");
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = null;
            while ((line = reader.readLine()) != null) {
                result.append(line + "\n");
            }
            reportEncodedEvent(resultTag, result.toString());
        } catch (IOException e) {
            reportEncodedEvent(tag + "_Exception", e.toString());
        } catch (InterruptedException e) {
            reportEncodedEvent(tag + "_Exception", e.toString());
        }
    }

    /**
     * Waits up to 5000 ms. The result is appended in plain form, as tag + "_true" or "_false", and
     * is not encoded.
     */
    private void checkReachable(String host, String tag) {
        try {
            boolean reachable = InetAddress.getByName(host).isReachable(5000);
            reportEvent(tag + "_" + reachable);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            reportEncodedEvent(tag + "_Exception", e.toString());
        } catch (IOException e) {
            e.printStackTrace();
            reportEncodedEvent(tag + "_Exception", e.toString());
        }
    }

    /**
     * Logs the event under "SIP" and records it as a page-name event.
     */
    public static void reportEvent(String event) {
        AppLog.logInfo("SIP", event);
        Analytics.startPageByName(event, null);
    }

    /**
     * Does nothing when text is null or empty or tag is null. URL_SAFE and NO_WRAP keep '+', '/'
     * and line breaks out of the name, while '=' padding remains. Example: tag "T" and text "ok"
     * give the event "T_b2s=". Bytes come from the platform default charset.
     */
    public static void reportEncodedEvent(String tag, String text) {
        if (text == null || text.length() == 0 || tag == null) return;
        try {
            String encodedResult = Base64.encodeToString(text.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
            Analytics.startPageByName(tag + "_" + encodedResult, null);
        } catch (Exception e) {
            AppLog.logVerbose("SIP", "WBComplexLog exception=" + e);
        }
    }

    /**
     * Holder idiom: INSTANCE is created only when this class is first touched by getInstance.
     */
    static class SingletonHolder {
        private static OrderRegistry INSTANCE = new OrderRegistry();

        private SingletonHolder() {
        }
    }

    /**
     * Each key maps to itself, so the map acts as a set. Marking a key twice keeps one entry, and
     * clearing an absent key changes nothing.
     */
    public static volatile HashMap<String, String> pendingKeys = new HashMap<>();

    public static void markPending(String key) {
        pendingKeys.put(key, key);
    }

    public static void clearPending(String key) {
        pendingKeys.remove(key);
    }

    public static void clearAllPending() {
        pendingKeys.clear();
    }

}
