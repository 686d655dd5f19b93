/*
 * Stores tracker events and device details in the analytics preferences and sends stored data to
 * the server through NetworkManager2. submitEvents chooses one of three paths from the network
 * state and the stored length: append the buffered events (STATE_CLEAR), upload, or rotate the
 * queue (STATE_DEFER). Each choice passes through DelegatingFlushCallback to this class's onFlush
 * and then to the caller's callback. After an events upload, the server's first status comes back
 * along the same path, and STATE_NORMAL there leads to resetPrefArray and another upload.
 * Preference writes and uploads are serialized on lock, and the uploading flag allows only one
 * events upload at a time.
 */
package unnamed;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.android.volley.NetworkError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.io.File;
import java.util.ArrayList;

public class AnalyticsUploader extends AnalyticsPrefs {

    static class InstanceHolder {
        static AnalyticsUploader instance = new AnalyticsUploader();
    }

    public static AnalyticsUploader getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Limit, in characters, of the stored EVENTS string; above it submitEvents uploads or defers
     * instead of appending.
     */
    private static final int MAX_EVENTS_LENGTH = 1000;

    /**
     * The tracker's own buffer, stored by submitEvents and read in the STATE_CLEAR branch of
     * onFlush.
     */
    private ArrayList<String> pendingEvents;

    private FlushCallback listener;

    private final Object lock = new Object();

    public static final int UPLOAD_TYPE_EVENTS = 1;

    public static final int UPLOAD_TYPE_FILE = 2;


    /**
     * true while the stored events are being uploaded
     */
    private boolean uploading;

    private AnalyticsUploader() {
        // Written at construction, so device details are in the analytics preferences before any
        // events arrive.
        synchronized (this.lock) {
            this.writeDeviceInfo(DeviceInfo.getInstance());
        }
        this.uploading = false;
    }

    protected void onFlush(int state) {
        // Acts only when the queue has a first item. A successful removeOldest leads straight into
        // another upload attempt.
        if (state == FlushCallback.STATE_NORMAL && !isPrefArrayMissing()) {
            if (resetPrefArray()) {
                uploadPending();
            }
        } else if (state == FlushCallback.STATE_CLEAR) {
            // append the buffered events to the stored ones
            StringBuilder builder = new StringBuilder();
            // Example: stored "a;b" plus buffered [c, d] builds "a;b;c;d;", and the trailing ";"
            // is removed, giving "a;b;c;d".
            String events = getAnalyticsPrefs().getString("EVENTS", "");
            SharedPreferences.Editor editor = getAnalyticsPrefs().edit();
            if (!TextUtils.isEmpty(events)) {
                builder.append(events).append(";");
            }

            for (String pendingEvent : pendingEvents) {
                builder.append(pendingEvent).append(";");
            }
            if (builder.length() > 0) {
                builder.deleteCharAt(builder.length() - 1);
            }
            // apply writes asynchronously. The tracker's callback empties the buffer right after
            // this branch returns, since the delegate runs second.
            editor.putString("EVENTS", new String(builder)).apply();
        } else if (state == FlushCallback.STATE_DEFER) {
            // Reached when offline and over the limit; if the queue rotates, the preferences under
            // the new analytics name start empty.
            resetAnalyticsIfNeeded();
        }
    }

    public void uploadIfOnline() {
        if (NetworkUtil.isNetworkAvailable()) {
            uploadPending();
        }
    }

    void updateDeviceInfo(DeviceInfo deviceInfo) {
        if (deviceInfo == null) {
            return;
        }
        synchronized (lock) {
            writeDeviceInfo(deviceInfo);
        }
    }

    /**
     * Writes only the coordinates, leaving the other stored device fields as they are.
     */
    public void saveLocation(DeviceInfo deviceInfo) {
        if (deviceInfo == null) {
            return;
        }
        synchronized (lock) {
            double[] location = deviceInfo.getLocation();
            if (location == null || location.length <= 0) {
                return;
            }
            SharedPreferences.Editor editor = getAnalyticsPrefs().edit();
            editor.putString("LATITUDE", deviceInfo.getLocation()[0] + "");
            editor.putString("LONGITUDE", deviceInfo.getLocation()[1] + "");
            editor.apply();
        }
    }

    private void writeDeviceInfo(DeviceInfo deviceInfo) {
        SharedPreferences.Editor editor = getAnalyticsPrefs().edit();
        editor.putString("INSTALL_ID", deviceInfo.getInstallId());
        editor.putString("ANDROID_VERSION", deviceInfo.getAndroidVersion());
        editor.putString("BRAND", deviceInfo.getBrand());
        editor.putString("CHANNEL", deviceInfo.getChannel());
        editor.putString("MODEL", deviceInfo.getModel());
        editor.putString("MODEL_DISPLAY", deviceInfo.getModelDisplay());
        editor.putLong("TIMESTAP", deviceInfo.getTimestamp());
        editor.putString("VERSION", deviceInfo.getVersion());
        editor.putInt("INTERNAL_VERSION", deviceInfo.getInternalVersion());

        // Coordinates are written only when a location exists; otherwise any earlier stored values
        // remain.
        double[] location = deviceInfo.getLocation();
        if (location != null && location.length > 0) {
            editor.putString("LATITUDE", deviceInfo.getLocation()[0] + "");
            editor.putString("LONGITUDE", deviceInfo.getLocation()[1] + "");
        }
        editor.apply();
    }

    /**
     * Has two sources. The first is the pref-array XML file, sent only if EVENTS is non-empty and
     * no events upload is running. The second is up to two files from the storage folder.
     */
    public void uploadPending() {
        synchronized (lock) {
            File file = new File(this.getPrefsFilePath());
            if (file.exists()) {
                Logger.logInfo("AnalyticProcessor", "file exists");
                // Set here and cleared in both EventsUploader callbacks, so repeated calls while a
                // request is pending start no second events upload.
                if (!this.uploading && !TextUtils.isEmpty(getAnalyticsPrefs().getString("EVENTS", ""))) {
                    this.uploading = true;
                    new EventsUploader().upload();
                }
            }
            String path = StorageUtils.getStoragePath("");
            if (null == path) {
                return;
            }
            File statFolder = new File(path);
            if (!statFolder.exists()) {
                return;
            }
            File[] files = statFolder.listFiles();
            if (files == null) {
                return;
            }
            // at most two stored files per call; gzip files that can be deleted are skipped
            for (int i = 0; i < 2 && i < files.length; i++) {
                File statFile = files[i];
                final String fileName = statFile.getAbsolutePath();
                // Only gzip files whose deletion succeeds are skipped; every other file, including
                // a gzip that fails to delete, is uploaded.
                if (fileName.endsWith("gzip") && statFile.delete()) {
                    continue;
                }
                new FileUploader().upload(fileName);
            }
        }
    }

    /**
     * When set, this is the DelegatingFlushCallback, so this class's onFlush runs before the
     * caller's callback.
     */
    private void notifyListener(int state) {
        if (listener != null) {
            listener.onFlush(state);
        }
    }

    /**
     * Sends a stored file with its base name as the digest. The file is deleted on success or on a
     * server error and kept on any other error, so a later uploadPending retries it.
     */
    class FileUploader {

        public void upload(final String path) {
            final String fileDigest = FileUtils.getBaseName(path);
            NetworkManager2.getInstance().submitStatisticFile(path, fileDigest, UPLOAD_TYPE_FILE
                    , new NetworkCallbacks.SuccessListener<String>() {
                @Override
                public void onResponse(String response) {
                    StorageUtils2.deleteFile(path);
                }
            }, new NetworkCallbacks.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (error instanceof ServerError) {
                        StorageUtils2.deleteFile(path);
                    }
                }
            });
        }
    }

    /**
     * Sends the pref-array XML with a digest computed from its contents. On success, the
     * response's first status is passed along the callback chain. On failure, -1 is passed, which
     * matches none of the handled states. Network and timeout errors keep the file; success and
     * other errors delete it.
     */
    class EventsUploader {

        public void upload() {
            final String path = getPrefsFilePath();
            final String fileDigest = FileUtils.getFileDigest(path);
            NetworkManager2.getInstance().submitStatisticFile(path, fileDigest, UPLOAD_TYPE_EVENTS, new NetworkCallbacks.SuccessListener<String>() {
                @Override
                public void onResponse(String response) {
                    uploading = false;
                    int firstStatus = PayResponseUtils.getFirstStatus(response);
                    notifyListener(firstStatus);
                    StorageUtils2.deleteFile(path);
                }
            }, new NetworkCallbacks.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    uploading = false;
                    notifyListener(-1);
                    if (error instanceof NetworkError || error instanceof TimeoutError) {
                        return;
                    }
                    StorageUtils2.deleteFile(path);
                }
            });
        }
    }

    public void submitEvents(ArrayList<String> events, FlushCallback listener) {
        this.pendingEvents = events;
        // The caller's callback is wrapped only when no wrapper exists or the current one has no
        // delegate. Once a wrapper holds a delegate it stays, and later listener arguments are not
        // used.
        if (this.listener == null || !this.listener.isActive()) {
            this.listener = new DelegatingFlushCallback(listener);
        }
        synchronized (this.lock) {
            int length = getAnalyticsPrefs().getString("EVENTS", "").length();
            if (NetworkUtil.isNetworkAvailable()) {
                // Online: append while the stored length is at most 1000 and the names match;
                // otherwise upload first and leave the buffer in place. Example: length 1200
                // online calls uploadPending.
                if (length <= MAX_EVENTS_LENGTH && !this.hasMismatchedKeys()) {
                    notifyListener(FlushCallback.STATE_CLEAR);
                } else {
                    uploadPending();
                }
            } else if (length > MAX_EVENTS_LENGTH) {
                notifyListener(FlushCallback.STATE_DEFER);
            } else {
                notifyListener(FlushCallback.STATE_CLEAR);
            }
        }

    }

    /**
     * Runs this class's onFlush before the wrapped callback, so events are stored before the
     * tracker empties its buffer.
     */
    class DelegatingFlushCallback implements FlushCallback {

        private FlushCallback next;

        public DelegatingFlushCallback(FlushCallback next) {
            this.next = next;
        }

        @Override
        public void onFlush(int state) {
            AnalyticsUploader.this.onFlush(state);
            if (next != null) {
                this.next.onFlush(state);
            }
        }

        @Override
        public boolean isActive() {
            return this.next != null;
        }
    }

}
