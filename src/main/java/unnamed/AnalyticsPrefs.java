/*
 * Base for the analytics stores. It takes two SharedPreferences file names from a shared key
 * queue: one for live analytics data and one for the file that gets uploaded. It re-reads both
 * names whenever the queue changes. Subclasses call resetAnalyticsIfNeeded or resetPrefArray after
 * a queue change; each clears the affected preferences, re-reads the names and writes device info
 * again through DeviceInfo. The queue is static, so every new instance replaces the queue that all
 * instances see.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;

public class AnalyticsPrefs {

    protected static final String SHARED_PREFS_DIR = "/data/data/com.obtezo.toptutor/shared_prefs/";

    protected static final String PREFS_NAME_PREFIX = "OBTEZO_ANALYTICS";

    private static final String ANALYTICS_ARRAY_KEY = "analytics_array";

    private static final String PREF_ARRAY_KEY = "pref_array";

    private String analyticsName;

    private String prefArrayName;

    /**
     * Static, but assigned in the constructor, so creating another instance swaps the queue for
     * all instances.
     */
    private static PrefsCyclicQueue keys;

    public AnalyticsPrefs() {
        keys = new PrefsCyclicQueue(ANALYTICS_ARRAY_KEY, PREF_ARRAY_KEY);
        refreshKeys();
    }

    protected SharedPreferences getAnalyticsPrefs() {
        return LeshangxueApplication.getGlobalContext().getSharedPreferences(PREFS_NAME_PREFIX + analyticsName, Context.MODE_PRIVATE);
    }

    private SharedPreferences getPrefArrayPrefs() {
        return LeshangxueApplication.getGlobalContext().getSharedPreferences(PREFS_NAME_PREFIX + prefArrayName, Context.MODE_PRIVATE);
    }

    /**
     * Uses the addNewItem result as the analytics name and getFirstItem as the pref-array name.
     * Returns true when either was unset or differs from the current value.
     */
    private boolean refreshKeys() {
        boolean refreshed = false;
        String analyticsKey = keys.addNewItem();
        String prefArrayKey = keys.getFirstItem();
        if (analyticsName == null || prefArrayName == null || !analyticsName.equals(analyticsKey) || !prefArrayName.equals(prefArrayKey)) {
            this.analyticsName = analyticsKey;
            this.prefArrayName = prefArrayKey;
            refreshed = true;
        }
        return refreshed;
    }

    /**
     * Built from the pref-array name, not the analytics name, so the upload path follows the
     * queue's first item.
     */
    protected final String getPrefsFilePath() {
        return SHARED_PREFS_DIR + PREFS_NAME_PREFIX + prefArrayName + ".xml";
    }

    /**
     * Names are refreshed before the clear, so the clear empties the preferences under the new
     * analytics name.
     */
    protected void resetAnalyticsIfNeeded() {
        if (keys.rotateItem()) {
            refreshKeys();
            this.getAnalyticsPrefs().edit().clear().commit();
            DeviceInfo.getInstance().refreshAndPersist();
        }
    }

    protected boolean resetPrefArray() {
        boolean result;
        // The assignment sits inside the condition, so result records whether removeOldest
        // succeeded and is what the method returns.
        if (result = keys.removeOldest()) {
            // Cleared before refreshKeys, so the file under the old pref-array name is wiped
            // before the name moves on.
            getPrefArrayPrefs().edit().clear().commit();
            refreshKeys();
            DeviceInfo.getInstance().refreshAndPersist();
        }
        return result;
    }

    /**
     * True when the addNewItem result differs from the first item, meaning live data and the
     * upload file have different names; the uploader uses this to force an upload.
     */
    protected boolean hasMismatchedKeys() {
        String analyticsKey = keys.addNewItem();
        return !analyticsKey.equals(keys.getFirstItem());
    }

    protected boolean isPrefArrayMissing() {
        return keys.getFirstItem() == null;
    }

    /**
     * States passed through onFlush. BATCH_SIZE is the buffer size the tracker must exceed before
     * a named event triggers submission.
     */
    public interface FlushCallback {

        int STATE_NORMAL = 0;

        int STATE_CLEAR = -2;

        int STATE_DEFER = 3;

        public int BATCH_SIZE = 5;

        void onFlush(int state);

        boolean isActive();

    }

}
