/*
 * Queues ids of read messages in preferences and uploads them in batches. addReadedIds appends
 * each id with a ';' terminator to the string stored under MSG_READED. syncReadedToServer sends
 * the whole string at once and, after a zero status, removes the sent prefix, so ids appended
 * while the request was pending stay queued for the next sync. LOCK guards each read-modify-write
 * of that preference, and the syncing flag skips new uploads while one is pending.
 */
package unnamed;

import android.text.TextUtils;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Iterator;

public class ReadStatusManager {
    /**
     * A zero-length array that serves only as a monitor.
     */
    private static byte[] LOCK = new byte[0];
    /**
     * Set before the request and cleared in both callbacks, so a failed upload leaves the queue
     * intact for a later call.
     */
    private boolean syncing = false;
    private static String READED_KEY = "MSG_READED";

    public static ReadStatusManager getInstance() {
        return ReadStatusManager.InstanceHolder.INSTANCE;
    }

    private void init() {
    }

    private ReadStatusManager() {
        this.init();
    }

    public void syncReadedToServer() {
        if(!this.syncing) {
            String readed;
            synchronized(LOCK) {
                readed = AppPreferences.getInstance().getString("MSG_READED", "");
                AppLog.logDebug("MSG_READED", "" + readed);
                // An empty queue returns early, before syncing is touched.
                if(readed.equals("")) {
                    return;
                }
            }

            if(!this.syncing) {
                this.syncing = true;
                NetworkManager2.getInstance().markMessagesRead(readed, new GenericVolleyListener<String>() {
                    @Override
                    public void onSuccess(String result) {
                        ReadStatusManager.this.syncing = false;
                        if (!TextUtils.isEmpty(result)) {
                            int status = ResponseDecoder.getFirstStatus(result);
                            if(status == 0) {
                                synchronized(ReadStatusManager.LOCK) {
                                    // Drop the ids that were sent; ids added meanwhile stay queued
                                    String shadowReaded = AppPreferences.getInstance().getString(ReadStatusManager.READED_KEY, "");
                                    if (!TextUtils.isEmpty(shadowReaded)) {
                                        // New ids are only ever appended, so the sent text is a
                                        // prefix of the current queue. For example, after sending
                                        // "5;7;" (length 4), a queue now holding "5;7;9;" becomes
                                        // substring(4) = "9;". A queue shorter than the sent text
                                        // is cleared completely.
                                        if (shadowReaded.length() < readed.length()) {
                                            AppPreferences.getInstance().putString(ReadStatusManager.READED_KEY, "").applyChanges();
                                        } else {
                                            shadowReaded = shadowReaded.substring(readed.length());
                                            AppPreferences.getInstance().putString(ReadStatusManager.READED_KEY, shadowReaded).applyChanges();
                                        }
                                    }
                                }
                            }
                        }

                    }

                    @Override
                    public void onError(VolleyError error) {
                        ReadStatusManager.this.syncing = false;
                    }
                });
            }
        }
    }

    public void addReadedIds(ArrayList<Long> addedIds) {
        // This builder feeds only the debug log; the stored string is built separately inside the
        // lock.
        StringBuilder builder = new StringBuilder();
        Iterator iterator = addedIds.iterator();

        while(iterator.hasNext()) {
            Long id = (Long)iterator.next();
            builder.append(id.longValue()).append(';');
        }

        AppLog.logDebug("addedIds", builder.toString());
        synchronized(LOCK) {
            String readed = AppPreferences.getInstance().getString(READED_KEY, "");
            StringBuilder altered = new StringBuilder(readed);

            for(int i = 0; i < addedIds.size(); ++i) {
                // Each id is followed by ';', so adding [5, 7] to an empty queue stores "5;7;".
                altered.append(addedIds.get(i)).append(';');
            }

            AppPreferences.getInstance().putString(READED_KEY, altered.toString()).applyChanges();
        }
    }

    /**
     * The single instance is created when this holder class is first initialized, which happens on
     * the first getInstance call.
     */
    static class InstanceHolder {
        private static ReadStatusManager INSTANCE = new ReadStatusManager();

        private InstanceHolder() {
        }
    }
}
