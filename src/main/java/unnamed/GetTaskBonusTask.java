/*
 * Claims the reward for one user task and updates the list row and app state from the reply.
 * execute sends the request, and both a success and a network error end in handleResponse, the
 * error as a null response. Status 0 marks the task claimed, stores the new balance, shows a
 * toast, records the daily sign-in and flags a red point. Codes 13 to 15 each show their own
 * message. The row is bound again only if its view still carries the position tagged at
 * construction.
 */
package unnamed;

import android.app.Activity;
import android.view.View;

import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetTaskBonusTask {
    private UserTask task;
    private UserTaskAdapter.ViewHolder holder;
    private View view;
    private int position = -1;
    /**
     * The activity is held weakly. While it is still alive, it is cast to BonusCallback to receive
     * balance and error notices.
     */
    private WeakReference<Activity> activityRef;
    
    public GetTaskBonusTask(UserTask task, UserTaskAdapter.ViewHolder holder, View updatedView, int position, Activity activity) {
        this.task = task;
        this.holder = holder;
        this.view = updatedView;
        this.position = position;
        // Tagging the view with this position lets handleResponse detect later whether the view
        // now shows another row.
        view.setTag(position);
        activityRef = new WeakReference<Activity>(activity);
    }

    protected void handleResponse(String response) {
        // The completed flag is cleared first, whatever the outcome.
        task.setCompleted(false);
        if (response == null) {
            ToastUtils2.showLong(LeshangxueApplication.getGlobalContext().getResources().getString(R.string.task_bonus_fail));
        } else {
            int status = ResponseDecoder.getFirstStatus(response);
            if (status == 0) {//领取成功
                task.setStatus(3);
                try {
                    // The reply is a JSON array whose element 1 holds the data object with
                    // account_balance.
                    JSONArray jsonArray = new JSONArray(response);
                    String dataStr = jsonArray.getString(1);
                    JSONObject dataJsonObj = new JSONObject(dataStr);
                    int accountBalance = dataJsonObj.getInt("account_balance");
                    UserInfo.getInstance().setAccount_balance(accountBalance);

                    // If the activity has been collected, the notice is skipped. Parse failures
                    // are only logged, and the toast below still shows.
                    BonusCallback callback = (BonusCallback) activityRef.get();
                    if (callback != null)
                        callback.onBalanceChanged(accountBalance);
                }catch (Exception e){
                    AppLog.logVerbose("GetTaskBonusTask", "onPostExecute, error: " + e.toString());
                }
                ToastUtils2.showLong("已领取" + task.getReward() + LeshangxueApplication.getGlobalContext().getResources().getString(R.string.price_unit));

                if (task.getTaskName().equals("每日签到")) {
                    AppLog.logWarning("GetTaskBonusTask *** ", "task name is " + task.getTaskName());
                    // The sign-in day is stored as whole days since the epoch. For example,
                    // 1,000,000,000,000 ms divided by 86,400,000 gives day 11574. The stored
                    // status is always 0 on this path.
                    AppPreferences.getInstance().putInt("sign_in_status", status)
                            .putLong("sign_in_last_time", System.currentTimeMillis() / (24 * 60 * 60 * 1000))
                            .applyChanges();
                }
                // Position 0 flags the daily-task point, and any other position flags the novice
                // point.
                if (task.getPosition() == 0) {
                    RedPointRegistry.getInstance().getPoint("LITTLE_POINT_TASK_DAILY").setFlagged(true);
                } else {
                    RedPointRegistry.getInstance().getPoint("LITTLE_POINT_TASK_NOVICE").setFlagged(true);
                }
            } else if (status == 13) {//task expired
                showError(LeshangxueApplication.getGlobalContext().getResources().getString(R.string.task_expired));
            } else if (status == 14) {//duplicated bonus
                ToastUtils2.showLong(LeshangxueApplication.getGlobalContext().getResources().getString(R.string.task_bonus_duplicate));
            } else if (status == 15) {//task incomplete
                showError(LeshangxueApplication.getGlobalContext().getResources().getString(R.string.task_incomplete));
            }
        }
        // If the view has been given another position tag since construction, the old task is not
        // bound onto it.
        if (position == (int) view.getTag()) {
            UserTaskAdapter.bindBonus(holder, task);
        }
    }

    public void execute() {
        requestBonus();
    }

    protected void requestBonus() {
        NetworkManager2.getInstance().getTaskReward(task.getTaskId(), new BonusResponseListener());
    }

    class BonusResponseListener extends GenericVolleyListener<String> {
        @Override
        public void onResponse(String response) {
            handleResponse(response);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            handleResponse(null);
        }
    }

    /**
     * When the activity is gone, a toast shows the error instead.
     */
    private void showError(String errorMsg) {
        BonusCallback callback = (BonusCallback) activityRef.get();
        if (callback != null)
            callback.onBonusError(errorMsg);
        else
            ToastUtils2.showLong(errorMsg);
    }

    public interface BonusCallback {
        void onBalanceChanged(int balance);
        void onBonusError(String errorMsg);
    }
}
