/*
 * Lets the user type a prepaid card code, shows it in groups of four while they type, and redeems
 * it over the network. A text watcher rebuilds the field's text on each change and enables the
 * confirm button only while the field holds a non-space character. The confirm click strips the
 * spaces and calls submitCharge, which locks the button and shows a progress dialog. Both network
 * outcomes go to handleChargeResponse, which restores the button and, when the charge succeeds,
 * passes the returned data to the host through the listener inherited from ListenerFragment.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.BackActionBarActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.HowToBuyPrepaidCardActivity;
import com.obtezo.zuoyeshenqi.afanti.payment.PayChannel;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Prepaid card code entry. The host must be a BackActionBarActivity (cast in onAttach) and also a
 * PayCallback.
 */
public class CodeChargeFragment extends ListenerFragment{
    private static final String TAG = "CodeChargeFragment";
    private LinearLayout inputContainer;
    private LinearLayout tipsLayout ;
    private EditText cardNumInput;
    private TextView amountView;
    private Button confirmButton;
    /**
     * Host activity stored in onAttach; used to show and dismiss the progress dialog and to read
     * the network error string.
     */
    BackActionBarActivity actionBarActivity;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_code_charge, container, false);
        this.initViews(rootView);
        AppLog.logDebug(TAG, "container id " + container.getId());
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // TextUtils.isEmpty covers both null and "", and either one shows an empty label;
        // otherwise the currency suffix is appended, so a balance of "12.5" shows as "12.5元". The
        // balance is read again from UserInfo on each resume.
        String cashBalance = TextUtils.isEmpty(UserInfo.getInstance().getCashBalance()) ? "" : UserInfo.getInstance().getCashBalance() + "元";
        this.setBalanceText(cashBalance);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.actionBarActivity = (BackActionBarActivity) activity;
    }

    private void initViews(View rootView) {

        this.inputContainer = (LinearLayout) rootView.findViewById(R.id.llEditePrepaidCardNum);
        this.amountView = (TextView) rootView.findViewById(R.id.tvCurrentAmount);
        cardNumInput = (EditText) rootView.findViewById(R.id.editInputCarNum);
        this.confirmButton = (Button) rootView.findViewById(R.id.btConfirm);
        this.tipsLayout = (LinearLayout) rootView.findViewById(R.id.llTips);

        // Starts disabled; the text watcher enables it once the field holds at least one non-space
        // character.
        this.confirmButton.setEnabled(false);
        this.setListeners();
    }

    public void setBalanceText(String balanceText) {
        // The null check lets this public method be called before onCreateView has bound the
        // views.
        if (this.amountView != null) {
            this.amountView.setText(balanceText);
        }
    }
    private void setListeners() {
        this.inputContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity() is null once the fragment is detached, so the keyboard is only
                // requested while attached.
                Activity activity = getActivity();
                if (activity != null) {
                    InputMethodManager imm = (InputMethodManager)
                            activity.getSystemService(
                                    activity.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(cardNumInput ,InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });

        this.cardNumInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Spaces are stripped first so the grouping is always worked out from the bare
                // characters, including spaces that this watcher inserted earlier.
                String inputString = s.toString().replaceAll(" ", "");
                if (!TextUtils.isEmpty(s)) {
                    int inputLength = inputString.length();
                    // The watcher is removed while it rewrites the text, because clear() and
                    // append() would otherwise call onTextChanged again from inside itself; it is
                    // added back at the end of this block.
                    cardNumInput.removeTextChangedListener(this);
                    StringBuilder sb = new StringBuilder();
                    // Number of complete 4-character groups; each one is followed by a space and
                    // the remainder is appended without one, so "1234" becomes "1234 " and
                    // "123456" becomes "1234 56".
                    int count4 = (int) inputLength / 4;
                    for (int i = 0; i < count4; i++) {
                        int startIndex = i * 4;
                        int endIndex = (i + 1) * 4;
                        sb.append(inputString.subSequence(startIndex, endIndex));
                        sb.append(" ");
                    }
                    int lastStartIndex = count4 * 4;
                    sb.append(inputString.subSequence(lastStartIndex, inputLength));
                    AppLog.logDebug(TAG, "onTextChanged " + sb.toString());
                    // Skipped when the field held only spaces, so the text is left untouched in
                    // that case.
                    if (!TextUtils.isEmpty(inputString)) {
                        cardNumInput.getText().clear();
                        cardNumInput.getText().append(sb.toString());
                    }
                    int addcount = 0;
                    // When a typed character completes a group, the caret moves past the space
                    // appended after it. Example: typing the fourth digit into "123" gives start
                    // 3, count 1 and inputLength 4, so the caret goes to 3 + 1 + 1 = 5, the end of
                    // "1234 ".
                    if ((inputLength % 4) == 0 && count != 0) {
                        addcount = 1;
                    }
                    int newSelectionIndex = start + count + addcount;
                    // inputLength + count4 is the length of the rebuilt text (one space per full
                    // group), so clamping to it keeps setSelection within range.
                    if (newSelectionIndex > (inputLength + count4)) {
                        newSelectionIndex = inputLength + count4;
                    }
                    cardNumInput.setSelection(newSelectionIndex);

                    cardNumInput.addTextChangedListener(this);

                }
                // Runs on every change, whether or not the text was rebuilt, so the button state
                // follows the current text.
                if (cardNumInput.getText() == null || cardNumInput.getText().toString().trim().replaceAll(" ", "").equals("")) {
                    confirmButton.setEnabled(false);
                } else {
                    confirmButton.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        this.confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The server receives the code with the grouping spaces removed.
                submitCharge(cardNumInput.getText().toString().replaceAll(" ", ""));
            }
        });

        this.tipsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), HowToBuyPrepaidCardActivity.class)
                        .putExtra("TARGET_URL", "http://app.example/rechargeabledescription/")
                        .putExtra("TITLE", "如何购买"));
            }
        });
    }
    private  void  submitCharge(String s){
        // The button is disabled before the request so a second tap cannot send the same code
        // again; handleChargeResponse enables it again.
        confirmButton.setEnabled(false);
        if (actionBarActivity != null) {
            actionBarActivity.showProgressDialog("加载中..");
        }
        confirmButton.setText("充值中..");
        // Both callbacks go to handleChargeResponse; an error is passed on as a null response.
        WBNetWorkManager.getInstance().useChargeCode(s, new GenericVolleyListener<String>() {
            @Override
            public void onError(VolleyError error) {
                handleChargeResponse(null);
            }

            @Override
            public void onResponse(String response) {
                handleChargeResponse(response);
            }
        });
    }

    private void handleChargeResponse(String response) {
        // The button and progress dialog are restored before any parsing, so the user can retry
        // even when the response cannot be parsed.
        confirmButton.setEnabled(true);
        this.confirmButton.setText("立即充值");
        if (this.actionBarActivity != null) {
            this.actionBarActivity.dismissProgress();
        }
        try {
            String msg;
            if (response == null && this.actionBarActivity != null) {
                msg = this.actionBarActivity.getResources().getString(R.string.network_unavailable);
                ToastUtils2.showLong(msg);
            } else {
                // The response is a JSON array: element 0 is a meta string that ResponseDecoder
                // reads for the request status, and element 1 is the charge result object with its
                // own status and msg. The charge counts as successful only when both statuses are
                // 0.
                JSONArray json = new JSONArray(response);
                int status = ResponseDecoder.getStatus(json.getString(0));
                if (status == 0) {
                    JSONObject data = new JSONObject(json.getString(1));
                    int chargeStatus = data.getInt("status");
                    String msg1 = data.getString("msg");
                    if (chargeStatus == 0) {
                        //延迟200ms 关闭键盘
                        Handler handler = new Handler();
                        // new Handler() binds to the looper of the thread running this callback,
                        // and the task runs 200 ms later on that thread.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The delayed task may run after the fragment has detached, so it
                                // returns early when getActivity() is null.
                                Activity activity = getActivity();
                                if (activity == null) {
                                    return;
                                }
                                InputMethodManager imm = (InputMethodManager) activity.getSystemService(activity.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(cardNumInput.getWindowToken(), 0);
                            }
                        },200);
                        // 充值成功
                        if(listener!=null){
                            // On success the returned data goes to the host as a PaymentRequest on
                            // the OBTEZO channel. listener is set in onAttach.
                            PaymentRequest request = new PaymentRequest(data);
                            request.setPayChannel(PayChannel.OBTEZO);
                            listener.submitOrder(request);
                        }

                    } else {
                        // 充值失败
                        ToastUtils2.showLong(msg1);
                    }
                } else {
                    // A request-level failure takes its message from the meta element rather than
                    // from the charge object.
                    msg = ResponseDecoder.getMsg(json.getString(0));
                    ToastUtils2.showLong(msg);
                }

            }
        } catch (JSONException e) {
            // A parse failure is only logged and shows no toast, but the button was already
            // re-enabled above.
            AppLog.logDebug(TAG, "onPostExecute error: " + e);
        }
    }
}
