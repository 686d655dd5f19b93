/*
 * Asks the server on a background thread whether a training session can start, and reports the
 * outcome to a callback. doInBackground fetches the reply through ConnectionManager with the given
 * request parameter. onPostExecute then passes the reply to handleResponse on the main thread.
 * Status 0 with complete whiteboard connection info reaches onStatus with that info. Statuses 201,
 * 204 and 211 reach onStatus with the server message and no info. Anything else, including no
 * reply or an unreadable one, reaches onError.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardConnectInfo;

import org.json.JSONObject;

public class TrainingAvailableTask extends AsyncTask<Void, Void, String> {

	private Context context;
	private String requestParam;
    /**
     * The callback is used without null checks, so it must be supplied.
     */
    private TrainingCallback callback;
	 
	public TrainingAvailableTask(Context c, String requestParam, TrainingCallback tc) {
		context = c;
		this.requestParam = requestParam;
        callback = tc;
	}
		 
	@Override
	protected String doInBackground(Void... params) {
		  
		return fetchStatus(params);
	}

	protected String fetchStatus(Void... params) {
		String response = null;
		AppLog.logDebug("TrainingAvalableTask", "ask server...");
		response = ConnectionManager.getInstance().getPreConnection(requestParam);

		return response;
	}

	@Override
	protected void onPostExecute(String result) {
		handleResponse(result);
	}
	
    protected void handleResponse(String response) {
        AppLog.logDebug("TrainingAvalableTask","这里处理请求状态");
        if (response == null) {
            callback.onError("没有网络啦");
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(response);
            // A missing status becomes -1, which goes to onError with the server message or empty
            // text.
            int status = jsonObject.optInt("status", -1);
            String msg = jsonObject.optString("msg", "");

            AppLog.logDebug("TrainingAvalableTask", "status:" + status);
            if (status == 0) {
                WhiteBoardConnectInfo connectInfo = new WhiteBoardConnectInfo();
                // The whole reply text is parsed. If the info is incomplete, a status 0 is turned
                // into an error.
                connectInfo.parseDataInfo(response);
                if (!connectInfo.isComplete()){
                    AppLog.logVerbose("TrainingAvalableTask", "系统返回数据不合法");
                    callback.onError("系统错误");
                }else{
                    callback.onStatus(status, "", connectInfo);
                }
            }else if (status == 204 || status == 201 || status == 211){
                callback.onStatus(status, msg, null);
            } else {
                AppLog.logVerbose("TrainingAvalableTask", "error, :" + status);
                callback.onError(msg);
            }
        }catch (Exception ex){
            AppLog.logVerbose("TrainingAvalableTask", "error, :"+ex);
            callback.onError("系统错误");
        }
    }

    public interface TrainingCallback {
        void onStatus(int status, String statusMsg, WhiteBoardConnectInfo connectInfo);
        void onError(String error);
    }

}
