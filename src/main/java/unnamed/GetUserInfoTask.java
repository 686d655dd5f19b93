/*
 * Loads the current user's profile and pushes it into whichever views were supplied. load sends
 * the request. The listener parses the reply array, and on status 0 it fills the shared UserInfo
 * from element 1. onUserInfoResult then updates the views. Every view and the callback are
 * optional: the constructors and setters fill only some of them, and each is null-checked before
 * use. A successful result also saves the balance to the application and may save the secret user
 * ID again.
 */
package unnamed;

import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;
import com.obtezo.zuoyeshenqi.afanti.view.FcloverView;

import java.lang.ref.WeakReference;

import org.apache.http.ParseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetUserInfoTask {
	private static final String TAG = "GetUserInfoTask";
	
	private SeekBar progressBar;
	private TextView progressText;
    /**
     * Only the balance view is held weakly. The other views are held strongly for as long as this
     * object lives.
     */
    private WeakReference<TextView> balanceRef;
    private UserInfoCallback callback;
	private TextView searchText, postText, acceptingText, acceptedText, replyText;
    private FcloverView fcloverView;
    private TextView attentionText;
    private TextView fanText;
	
	/**
	 * With no views set, a successful load only refreshes UserInfo, the saved values and the
	 * callback.
	 */
	public GetUserInfoTask() {
	}
	
	public GetUserInfoTask(TextView balanceView, TextView searchText, TextView postText, TextView acceptingText, TextView acceptedText, TextView replyText) {
		balanceRef = new WeakReference<TextView>(balanceView);
		this.searchText = searchText;
		this.postText = postText;
		this.acceptingText = acceptingText;
		this.acceptedText = acceptedText;
		this.replyText = replyText;
	}

    public GetUserInfoTask(TextView balanceView) {
        balanceRef = new WeakReference<TextView>(balanceView);
    }

	public void setFcloverView(FcloverView fcloverView) {
		this.fcloverView = fcloverView;
	}
	
	public void setProgressBar(SeekBar progressBar) {
		this.progressBar = progressBar;
	}

	public void setProgressText(TextView progressText) {
		this.progressText = progressText;
	}

    public void setAttentionAndFanText(TextView attentionTextSet,TextView fanTextSet) {
        this.attentionText = attentionTextSet;
        this.fanText = fanTextSet;
    }

    public void setCallback(UserInfoCallback callback) {
        this.callback = callback;
    }

    class UserInfoResponseListener extends GenericVolleyListener<String>{
        @Override
        public void onResponse(String response) {
            // The status stays 1000 when the reply cannot be read as an array. getStatus also
            // returns 1000 for an unreadable first element, so neither case counts as success.
            int status = 1000;
            try {
                JSONArray jsonArray = new JSONArray(response);
                status = ResponseDecoder.getStatus(jsonArray.getString(0));
                if(status == 0){
                    JSONObject dataJsonObj = new JSONObject(jsonArray.getString(1));
                    // Only a status 0 reply replaces the shared UserInfo.
                    UserInfo.getInstance().initWithJSONObject(dataJsonObj);
                }

            }catch (JSONException jsonExp){
                AppLog.logDebug(TAG, "ResponseListener error " + jsonExp);
            }catch (ParseException parseExp){
                AppLog.logVerbose("getUserInfo ParseException", parseExp.toString());
                onUserInfoResult(1003); // 解析错误
            }catch (Exception ex){
                AppLog.logVerbose(TAG, "getUserInfo" + ex);
            }
            onUserInfoResult(status);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            AppLog.logVerbose(TAG, "Get user info error: " + error);
            // A network error leaves UserInfo untouched and takes neither update branch.
            onUserInfoResult(1007);
        }
    }

    public interface UserInfoCallback {
        void onUserInfoUpdated();
    }

    private void onUserInfoResult(Integer result) {
        AppLog.logDebug(TAG, "onPostExecute: status is " + result);
        // The balance is read back from UserInfo, so on status 0 it is the value just parsed.
        int accountBalance = UserInfo.getInstance().getAccount_balance();
        // A negative balance skips only the balance display and save. The counts below still
        // update.
        if (result == 0 && accountBalance >= 0) {
            if (balanceRef != null && balanceRef.get() != null)
                balanceRef.get().setText("" + accountBalance);
            if (progressBar != null)
                progressBar.setMax(Math.min(accountBalance, 50));
            // The text needs the bar too, because it shows the bar's current progress.
            if (progressText!=null && progressBar!=null) {
                progressText.setText(progressBar.getProgress() + "/" + accountBalance);
            }

            LeshangxueApplication.getGlobalContext().saveAccountBalance(UserInfo.getInstance().getAccount_balance());
        }

        if(result == 0){ // 更新数据
            if (acceptedText != null)
                acceptedText.setText(UserInfo.getInstance().getNum_accepted());
            if (acceptingText != null)
                acceptingText.setText(UserInfo.getInstance().getNum_accepting());
            if (postText != null)
                postText.setText(UserInfo.getInstance().getNum_post());
            if (replyText != null)
                replyText.setText(UserInfo.getInstance().getNum_reply());
            if(searchText!= null)
                searchText.setText(UserInfo.getInstance().getNum_search());
            if(attentionText != null){
                // Appending an empty string turns the number into text before setText.
                attentionText.setText(UserInfo.getInstance().getAttentionNum()+"");
            }
            if(fanText != null){
                fanText.setText(UserInfo.getInstance().getFanNum()+"");
            }
            // The callback fires only on status 0, after the views have been filled.
            if(callback != null)
                callback.onUserInfoUpdated();

            //只当记录的secretUserId与当前相同时才更新secretUserId
            String oldSecretUserId = AppPreferences.getInstance().getString("SECRET_USER_ID", "");
            String newSecretUserId = UserInfo.getInstance().getSecretId();
            // An empty stored ID never equals a non-empty new one, so a first-time ID is not saved
            // here.
            if (oldSecretUserId.equals(newSecretUserId)) {
                LeshangxueApplication.getGlobalContext().saveSecretUserId(UserInfo.getInstance().getSecretId());
            }
        }
    }

    public void load() {
        NetworkManager2.getInstance().getUserInfo(new UserInfoResponseListener());
    }
	
}
