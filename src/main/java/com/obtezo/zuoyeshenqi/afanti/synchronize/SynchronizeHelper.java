package com.obtezo.zuoyeshenqi.afanti.synchronize;

import android.os.AsyncTask;

import java.util.ArrayList;

import org.json.JSONArray;

import unnamed.ResponseDecoder;
import unnamed.AppLog;

/**
 * Helper class for synchronize unit data from server to local database
 * <p/>
 * Before synchronizing, init listener
 * Finally, start synchronizeTask
 *
 * @param <T> T is bean for result
 */
public abstract class SynchronizeHelper<T> {
    private static final String TAG = "SynchronizeHelper";
    private SynchronizeState state;
    private SynchronizeCallback<T> listener;

    public void setListener(SynchronizeCallback<T> listener) {
        this.listener = listener;
    }

    public SynchronizeHelper() {
        state = SynchronizeState.IDLE;
    }

    public void startSync() {
        long timeStamp = getLastSyncTime();
        if (state != SynchronizeState.IDLE) {
            AppLog.logDebug(TAG, "SynchronizeHelper is busy synchronizing now.");
            return;
        } else {
            // Set before the task starts so a second startSync call returns early until
            // handleResult resets it.
            state = SynchronizeState.SYNCHRONIZING;
            // Passing 1 asks for a full sync, so runSync keeps requesting pages until one comes
            // back empty.
            new SynchronizeTask().execute(timeStamp, 1L);
        }
    }

    public SynchronizeState getState() {
        return state;
    }

    class SynchronizeTask extends AsyncTask<Long, Integer, Integer> {

        @Override
        protected Integer doInBackground(Long... params) {
            // Runs off the UI thread, so requestSyncData, parseRecords and saveRecords are called
            // there too.
            return runSync(params);
        }

        @Override
        public void onPostExecute(Integer result) {
            handleResult(result);
        }

        /**
         * operation to sync data and save into db
         *
         * @param params [0]synczTime  [1] set to 0 if request Modified, set to 1 if request Full
         * @return status decoded from the response, -1 if none was decoded
         */
        protected Integer runSync(Long... params) {
            long syncTime = params[0];
            // Defaults to a modified request, which ends the loop after the first successful
            // round.
            long tryFullKey = 0;
            if (params.length > 0) {
                tryFullKey = params[1];
            }
            boolean noData = false;
            int resultStatus = -1;
            String result;
            JSONArray resultJsonArray = null;
            while (!noData) {
                resultStatus = -1;
                resultJsonArray = null;
                result = requestSyncData(syncTime, tryFullKey);

                if (result != null) {
                    try {
                        resultJsonArray = new JSONArray(result);
                        resultStatus = ResponseDecoder.getStatusFromArray(resultJsonArray);
                    } catch (Exception e) {
                        AppLog.logVerbose(TAG, "SynchronizeTask, error: " + e.toString());
                    }
                }

                if (resultStatus == 0) {
                    // Each round asks for the next page starting from the sync time the previous
                    // page returned.
                    syncTime = parseSyncTime(resultJsonArray);
                    ArrayList<T> recordList = parseRecords(resultJsonArray);

                    // An empty list with a positive time is still saved, so the time is stored
                    // even with no records.
                    if (syncTime > 0 && recordList != null) {
                        saveRecords(recordList, syncTime);
                    } else {
                        AppLog.logVerbose(TAG, "processing modified result, data error: synchonizeTime is " + syncTime + " recordList is null ? " + (recordList == null));
                    }

                    // The loop stops on an empty or missing page, and always after one round in
                    // modified mode (tryFullKey 0).
                    noData = (recordList == null || recordList.size() == 0);
                    noData |= (tryFullKey == 0);
                } else {
                    //network error, break
                    AppLog.logDebug(TAG, "network error, result is " + result);
                    noData = true;
                }
            }

            return resultStatus;
        }

        public void handleResult(Integer result) {
            // Any status other than 0, including -1, calls onSyncError before onSyncComplete.
            if (result != 0) {
                if (listener != null) {
                    listener.onSyncError();
                }
            }
            // onSyncComplete is called on every result, success or failure.
            if (listener != null) {
                listener.onSyncComplete();
            }

            // Reset only after both callbacks, so a startSync call made from inside a callback is
            // ignored as busy.
            state = SynchronizeState.IDLE;
        }
    }

    public interface SynchronizeCallback<T> {
        /**
         * call when synchronize finishes, with or without error
         */
        void onSyncComplete();

        /**
         * call before onSyncComplete when synchronize failed
         */
        void onSyncError();
    }

    public enum SynchronizeState {
        IDLE, SYNCHRONIZING
    }

    /**
     * get the timeStamp of the sync target
     *
     * @return timeStamp
     */
    public abstract long getLastSyncTime();

    /**
     * Send HTTP request to get sync data.
     *
     * @param timeStamp the last sync time of the target
     * @param tryFull   set to 0 if request Modified, set to 1 if request Full
     * @return the string response of the HTTP request
     */
    public abstract String requestSyncData(long timeStamp, long tryFull);

    /**
     * parse data from JAsonArray to arrayList
     * data type is assigned by the child class
     *
     * @param result JsonArray
     * @return arrayList<T> the data type is assigned by the child class
     */
    public abstract ArrayList<T> parseRecords(JSONArray result);

    /**
     * save data from arrayList to database
     *
     * @param recordList the arrayList to be saved
     * @param syncTime   the syncTime for the target
     */
    public abstract void saveRecords(ArrayList<T> recordList, long syncTime);

    /**
     * parse sync timestamp of the target from JSONArray
     *
     * @param jsonArray JSONArray
     * @return timestamp
     */
    public abstract long parseSyncTime(JSONArray jsonArray);
}
