/*
 * Shows the user's tasks and account balance. Tasks are fetched only after a login check. The
 * reply reaches TaskResponseListener, which stores the raw string in responseData and calls
 * processResult. processResult parses elements 1 and 2 of the JSON reply array into mainTasks and
 * extraTasks and binds both to one UserTaskAdapter, which is created on the first non-empty result
 * and only notified after that. As a GetTaskBonusTask.BonusCallback, the activity also shows
 * balance changes and refetches through an error dialog.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.GetTaskBonusTask;
import unnamed.Logger;
import unnamed.NetworkUtil;
import unnamed.PayResponseUtils;
import unnamed.PreferenceStore;
import unnamed.NetworkManager2;
import unnamed.ResponseListener;
import unnamed.UserTask;
import unnamed.ToastUtil;
import unnamed.UserTaskAdapter;

public class UserTaskActivity extends BackActionBarActivity implements GetTaskBonusTask.BonusCallback {
    private static final String TAG = "UserTaskActivity";
    private TextView balanceView;
    private TextView emptyView;
    private UserTaskAdapter taskAdapter;
    private ListView taskListView;
    private ArrayList<UserTask> mainTasks;
    private ArrayList<UserTask> extraTasks;
    private String responseData;
    /**
     * Set while a request is in flight so repeated fetchTasks calls, such as from the error
     * dialog, don't stack; processResult clears it on both success and error.
     */
    private boolean loading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionBarAsBack("我的任务");
        emptyView = (TextView) findViewById(R.id.tvUserTaskEmpty);
        balanceView = (TextView) findViewById(R.id.tvUserTaskAccountBalance);
        balanceView.setText(UserInfo.getInstance().getAccount_balance() + "");
        setupMallButton();

        taskListView = (ListView) findViewById(R.id.lvUserTask);
        // Adds a non-clickable footer row 15dp high; at a density of 2.0, for example,
        // applyDimension gives 30px.
        View footerView = LayoutInflater.from(this).inflate(R.layout.question_history_footer_view, null);
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
        footerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
        footerView.setEnabled(false);
        taskListView.addFooterView(footerView);
        fetchTasksIfLoggedIn();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_user_task;
    }


    public void setupMallButton() {
        LinearLayout button = (LinearLayout) findViewById(R.id.llGoToMall);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(UserTaskActivity.this, MallActivity.class);
                startActivity(intent);
            }
        });
    }

    private void fetchTasks() {
        // Checks the network before the loading flag, so an offline attempt never sets loading and
        // a later retry is not blocked.
        if (!NetworkUtil.checkNetworkOrToast()) {
            return;
        }

        if (loading) {
            return;
        }

        loading = true;
        showProgressDialog("加载中..");
        NetworkManager2.getInstance().getTaskList(new TaskResponseListener());
    }

    /**
     * Both outcomes go through processResult; a null responseData is how an error is signalled.
     */
    class TaskResponseListener extends ResponseListener<String> {
        @Override
        public void onError(VolleyError error) {
            responseData = null;
            processResult();
        }

        @Override
        public void onSuccess(String response) {
            responseData = response;
            processResult();
        }
    }

    /**
     * Creates both lists once, so the adapter keeps them by reference; parseTaskList clears and
     * refills these same objects, so notifyDataSetChanged is enough after the first bind.
     */
    private void processResult() {
        loading = false;
        dismissProgress();

        if (mainTasks == null) {
            mainTasks = new ArrayList<>();
        }

        if (extraTasks == null) {
            extraTasks = new ArrayList<>();
        }

        // On error the list already shown is left unchanged.
        if (responseData == null) {
            ToastUtil.showShort("加载失败");
            return;
        } else {
            balanceView.setText(UserInfo.getInstance().getAccount_balance() + "");
            int status = PayResponseUtils.getFirstStatus(responseData);
            // Only status 0 is parsed; getString also returns a nested array as its JSON text, so
            // elements 1 and 2 can be arrays or strings.
            if (status == 0) {
                try {
                    JSONArray responseJson = new JSONArray(responseData);
                    String mainTaskStr = responseJson.getString(1);
                    String extraTaskStr = responseJson.getString(2);

                    // Both elements are read before either list is parsed, so a missing element
                    // leaves both lists holding their earlier contents.
                    parseTaskList(mainTaskStr, mainTasks, 0);
                    parseTaskList(extraTaskStr, extraTasks, 1);
                } catch (Exception e) {
                    Logger.logVerbose(TAG, "processing Result: error info: " + e.toString());
                }
            } else {
                ToastUtil.showShort("加载失败");
            }

            // The adapter is notified even when the lists are empty, because the lists it holds
            // may just have been cleared.
            if (mainTasks.size() == 0 && extraTasks.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
                if (taskAdapter != null) {
                    taskAdapter.notifyDataSetChanged();
                }
            } else {
                emptyView.setVisibility(View.GONE);
                updateTaskList();
            }
        }
    }


    /**
     * Clears taskList, then adds one UserTask per array element tagged with taskType (0 main, 1
     * extra). Any error is logged and ends the loop, keeping the items added so far; a string that
     * is not a JSON array leaves the list empty.
     */
    private void parseTaskList(String taskListJsonStr, ArrayList<UserTask> taskList, int taskType) {
        try {
            if (taskList == null) {
                throw new IllegalArgumentException("taskList is null");
            }
            taskList.clear();

            JSONArray tasksJson = new JSONArray(taskListJsonStr);
            int length = tasksJson.length();

            for (int i = 0; i < length; ++i) {
                String taskInfo = tasksJson.getString(i);
                Logger.logDebug(TAG, "task item is : " + taskInfo);
                JSONObject infoJson = new JSONObject(taskInfo);
                UserTask task = new UserTask(infoJson, taskType);
                // reset sign-in status
                if (task.getTaskName().equals("每日签到") && task.getPosition() == 3) {
                    PreferenceStore.getInstance().putInt("sign_in_status", 0).applyChanges();
                }
                taskList.add(task);
            }
        } catch (Exception e) {
            Logger.logVerbose(TAG, "getTaskListFromResult, error: " + e.toString());
        }
    }

    private void updateTaskList() {
        if (taskAdapter == null) {
            // The adapter takes both lists, so later changes to their contents only need a notify.
            taskAdapter = new UserTaskAdapter(mainTasks, extraTasks, this);
            taskListView.setAdapter(taskAdapter);
        } else {
            taskAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBonusError(String info) {
        showErrorDialog(info);
    }

    private void showErrorDialog(String message) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_single_button, null);
        dialogBuilder.setView(contentView);
        // The dialog is created before the listener so the anonymous class can capture it as a
        // final local and dismiss it.
        final AlertDialog dialog = dialogBuilder.create();

        TextView tvContent = (TextView) contentView.findViewById(R.id.tvSingleButtonDialog);
        Button button = (Button) contentView.findViewById(R.id.btnSingleButtonDialog);
        button.setText("刷新我的任务");
        tvContent.setText(message);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // reload task when click this button
                fetchTasks();
            }
        });

        dialog.show();
    }

    // Tasks are only fetched once the user is logged in.
    private void fetchTasksIfLoggedIn() {
        // If the check fails, the fetch is retried only when onActivityResult sees request code
        // 64.
        if (ObtezoUtils.checkLoginOrRegister(this)) {
            fetchTasks();
        }
    }

    @Override
    public void onBalanceChanged(int balance) {
        // Updates the label and stores the new value under "ACCOUNT_BALANCE".
        balanceView.setText(balance + "");
        PreferenceStore.getInstance().putInt("ACCOUNT_BALANCE", balance).applyChanges();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result code, cancellation included, triggers the retry, and the login check runs
        // again.
        if (requestCode == 64) {
            fetchTasksIfLoggedIn();
        }
    }
}
