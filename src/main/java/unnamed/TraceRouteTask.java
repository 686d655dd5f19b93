/*
 * Runs the system ping once per TTL, from 1 upward, on an AsyncTask worker and keeps the output
 * lines that name a replying router. The joined text goes to OrderRegistry.reportEncodedEvent on
 * the main thread when done. Each ping finishes before the next one starts, so hops are reported
 * in order.
 */
package unnamed;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Traces the route to a host in the background: one ping per hop with a rising TTL (up to 30)
 * until the host answers, and reports the collected hop lines under the tag.
 */
public class TraceRouteTask extends AsyncTask<Void, Void, String> {
    private static final int MAX_HOPS = 30;

    private final String host;
    private final String tag;

    public TraceRouteTask(String host, String tag) {
        this.host = host;
        this.tag = tag;
    }

    @Override
    protected String doInBackground(Void... params) {
        StringBuilder result = new StringBuilder();
        try {
            for (int ttl = 1; ttl <= MAX_HOPS; ttl++) {
                Process p = Runtime.getRuntime().exec("/system/bin/ping -c 1 -t " + ttl + " " + host);
                // An exit status of 0 means the host itself replied. That ends the loop below
                // after this hop's lines are kept; any other status moves on to the next TTL.
                int status = p.waitFor();
                BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.contains("From") || line.contains("from")) {
                        // Each kept line is prefixed with its TTL, so the third hop's line starts
                        // with "3 ".
                        result.append(ttl).append(' ').append(line).append('\n');
                    }
                }
                reader.close();
                if (status == 0) {
                    break;
                }
            }
        } catch (Exception e) {
            // A failure keeps the hops already collected and appends the exception text, so a
            // report is still made.
            result.append(e);
        }
        return result.toString();
    }

    @Override
    protected void onPostExecute(String result) {
        OrderRegistry.reportEncodedEvent(tag, result);
    }
}
