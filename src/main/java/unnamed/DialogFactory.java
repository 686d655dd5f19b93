/*
 * Builds the app's modal dialogs as static nested classes, each wrapping one Android Dialog
 * created with a custom style. Callers construct one, configure it through setters, then call
 * show(). show() inflates a layout, binds the stored values and listeners to its views, displays
 * the dialog and then sizes its window relative to the screen, so the configuring setters belong
 * before show(). Buttons either call back to listeners supplied by the caller or start other
 * activities directly. UpdateDialog and DownloadDialog work together: the update button hands an
 * UpdateDownloader and the APK address to a DownloadDialog, which receives progress and completion
 * events and launches the installer on success.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.BackActionBarActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.ChargeActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.ConvertGoodsActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.MainActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.RegisterActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.UserTaskActivity;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.basicclass.MallItem;
import com.obtezo.zuoyeshenqi.afanti.payment.PayChannel;
import com.obtezo.zuoyeshenqi.afanti.payment.PayUtils;
import com.obtezo.zuoyeshenqi.afanti.pojo.InformOnlinePrepare;
import com.obtezo.zuoyeshenqi.afanti.pojo.InformOnlinePrepareItem;
import com.obtezo.zuoyeshenqi.afanti.pojo.SchedulesPojo;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.io.File;
import java.util.List;

/**
 * Holds no instance state; it groups the dialog classes and the one request code they share.
 */
public class DialogFactory {
    /**
     * Request code, 64 in decimal, passed to startActivityForResult by both registration paths of
     * LoginOptionDialog, so the calling activity can recognise the result in onActivityResult.
     */
    public static final int REQUEST_CODE_LOGIN = 0x40;

    /**
     * Asks the user to confirm booking a list of schedules. The adapter built in the constructor
     * owns the displayed list. getSchedules reads back the adapter's filtered subset, and
     * updateSchedules passes occupied entries on to that adapter.
     */
    public static class ScheduleConfirmDialog {
        private Context context;
        private Dialog dialog;
        private List<SchedulesPojo> schedules;
        private TextView tipView;

        /**
         * Attached to the OK button as-is in show(), so it has to be set before show(). It
         * receives the clicked view, not the dialog, and the OK button does not close the dialog
         * by itself.
         */
        private View.OnClickListener confirmListener;

        private ScheduleAdapter adapter;


        /**
         * The dialog and adapter exist from here on, but no views exist until show(). Until then
         * setTip does nothing because tipView is still null.
         */
        public ScheduleConfirmDialog(Context context, List<SchedulesPojo> schedules) {
            this.context = context;
            dialog = new Dialog(context, R.style.CustomDialog);
            this.schedules = schedules;
            adapter = new ScheduleAdapter(context, schedules);
        }

        public void setSchedules(List<SchedulesPojo> schedules) {
            this.schedules = schedules;
        }

        public void setConfirmListener(View.OnClickListener confirmListener) {
            this.confirmListener = confirmListener;
        }

        public void show() {
            View parentView = LayoutInflater.from(context).inflate(R.layout.dialog_schedu_layout, null);
            dialog.setContentView(parentView);
            tipView = (TextView) parentView.findViewById(R.id.tv_tip);

            final Button btnCancel = (Button) parentView.findViewById(R.id.btn_cancel);
            Button btnOk = (Button) parentView.findViewById(R.id.btn_ok);
            ListView lstviewResult = (ListView) parentView.findViewById(R.id.lstview_result);

            // Compares the adapter's filtered list with its full count. When they match, nothing
            // is occupied and the tip states the total. Otherwise the difference is the occupied
            // count: a count of 5 with 3 filtered gives 2 occupied and offers to book the
            // remaining 3.
            String tip = "";
            if (getSchedules().size() == adapter.getCount()) {
                tip = "即将为您预约" + adapter.getCount() + "个课时?";
            } else {
                tip = (adapter.getCount() - getSchedules().size()) + "个课时时间被占用，\n继续预约其余" + getSchedules().size() + "个课时？";
            }
            tipView.setText(tip);
            lstviewResult.setAdapter(adapter);

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            btnOk.setOnClickListener(confirmListener);

            // The window is resized after show() to 72% of the screen width. The multiplication
            // comes first so integer division does not truncate 72/100 to zero; 1080 px gives 777
            // px.
            dialog.show();
            int width = ScreenUtils.getScreenWidth(context) * 72 / 100;
            dialog.getWindow().setLayout(width, LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        /**
         * Returns the adapter's filtered list, not the list passed in; the tip in show() reads it
         * too. The constructor always creates the adapter, so the null branch is not reached
         * through this class.
         */
        public List<SchedulesPojo> getSchedules() {
            return adapter != null ? adapter.getFilteredSchedules() : null;
        }

        /**
         * The isShowing check makes this a no-op before show() or after the dialog has already
         * closed.
         */
        public void dismiss() {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        /**
         * Ignores null or empty text, and also ignores calls made before show() has found the tip
         * view, so the previous text stays.
         */
        public void setTip(String text) {
            if (tipView != null && !TextUtils.isEmpty(text)) {
                tipView.setText(text);
            }
        }

        /**
         * Only forwards the occupied entries to the adapter. The tip text is not recomputed here;
         * callers change it through setTip.
         */
        public void updateSchedules(List<SchedulesPojo> occupied) {
            if (adapter != null) {
                adapter.markOccupied(occupied);
            }
        }
    }

    /**
     * Shows the configured contact number. OK closes the dialog and opens the phone dialer
     * prefilled with that number; cancel only closes it.
     */
    public static class CallTipDialog {
        private Context context;
        private Dialog dialog;

        public CallTipDialog(Context context) {
            this.context = context;
            dialog = new Dialog(context, R.style.CustomDialog);
        }

        public void show() {
            View parentView = LayoutInflater.from(context).inflate(R.layout.dialog_call_tip, null);
            dialog.setContentView(parentView);

            // Read from the preference store on every show(), with a built-in number used when the
            // key is absent. The OK listener captures this local, so the dialer gets the same
            // number the title shows.
            String contact = PreferenceStore.getInstance().getString("configure_contact_number", "4000000000");
            TextView title = (TextView) parentView.findViewById(R.id.tv_title);
            title.setText(contact);

            Button btnCancel = (Button) parentView.findViewById(R.id.btn_cancel);
            Button btnOk = (Button) parentView.findViewById(R.id.btn_ok);

            btnCancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    // ACTION_DIAL only fills in the dialer and does not place the call, so no call
                    // permission is needed. The tel: scheme marks the data as a phone number.
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + contact));
                    context.startActivity(intent);
                }
            });

            dialog.show();
            int width = ScreenUtils.getScreenWidth(context) * 80 / 100;
            dialog.getWindow().setLayout(width, LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        public void dismiss() {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Lists the teachers held in an InformOnlinePrepare. Submit reports the adapter's checked item
     * through OnTeacherSelectedListener; the close button only dismisses.
     */
    public static class CallTeacherDialog {
        private Context context;
        private Dialog dialog;
        private InformOnlinePrepare prepare;

        private TextView titleView;
        private TextView tipView;
        private ListView teacherList;
        private CallTeacherAdapter teacherAdapter;
        private TextView submitButton;
        private ImageButton closeButton;

        /**
         * Optional; without it the submit button does nothing. The click handler reads this field
         * at click time, so the listener may also be set after show().
         */
        private OnTeacherSelectedListener listener;

        public interface OnTeacherSelectedListener {
            void onTeacherSelected(InformOnlinePrepareItem teacher);
        }

        public void setListener(OnTeacherSelectedListener listener) {
            this.listener = listener;
        }

        public CallTeacherDialog(Context context, InformOnlinePrepare prepare) {
            this.context = context;
            this.prepare = prepare;
            dialog = new Dialog(context, R.style.CustomDialog);
        }

        public void show() {
            View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_call_teacher_select, null);
            titleView = (TextView) dialogView.findViewById(R.id.dialog_title);
            tipView = (TextView) dialogView.findViewById(R.id.dialog_tip);
            teacherList = (ListView) dialogView.findViewById(R.id.call_teacher_item_list);
            submitButton = (TextView) dialogView.findViewById(R.id.dialog_item_submit);
            closeButton = (ImageButton) dialogView.findViewById(R.id.dialog_close);

            // The views are looked up before binding, and bindPrepare has to run after that lookup
            // because it writes into those views and attaches the adapter.
            dialog.setContentView(dialogView);
            bindPrepare(prepare);

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            dialog.show();
            int width = ScreenUtils.getScreenWidth(context) * 85 / 100;
            dialog.getWindow().setLayout(width, LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        /**
         * Fills the title and tip from the given object, and builds a new adapter over the stored
         * prepare's msgList each time show() runs.
         */
        private void bindPrepare(InformOnlinePrepare prepare) {
            titleView.setText(prepare.title);
            tipView.setText(prepare.content);

            teacherAdapter = new CallTeacherAdapter(context, this.prepare.msgList);
            teacherList.setAdapter(teacherAdapter);

            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // Submitting does not close the dialog; the listener decides whether to
                        // call dismiss().
                        listener.onTeacherSelected(teacherAdapter.getCheckedItem());
                    }
                }
            });
        }

        public void dismiss() {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * A fixed notice with a single close button, sized to 80% of the screen width.
     */
    public static class NoResultDialog {
        private Context context;
        private Dialog dialog;

        private Button closeButton;

        public NoResultDialog(Context context) {
            this.context = context;
            dialog = new Dialog(context, R.style.CustomDialog);
        }

        public void show() {
            View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_no_result, null);
            dialog.setContentView(dialogView);
            closeButton = (Button) dialogView.findViewById(R.id.dialog_no_result_close);

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            dialog.show();
            int windowWidth = ScreenUtils.getScreenWidth(context);
            int dialogWidth = windowWidth * 80 / 100;
            dialog.getWindow().setLayout(dialogWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        public void dismiss() {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Offers two payment channels with preset amounts. Tapping a channel builds a ChargeRequest
     * for that channel and amount, hands it to the PayCallback and closes the dialog. Amounts are
     * held in fen and displayed in yuan.
     */
    public static class RechargeDialog {
        public interface OnDialogClickListener {
            public void onClick(Dialog dialog);
        }

        private Context context;
        private Dialog dialog;

        protected PayCallback payListener;

        private Button closeButton;
        private RelativeLayout wechatPayButton;
        private RelativeLayout alipayPayButton;

        private TextView wechatPriceView;
        private TextView alipayPriceView;

        /**
         * Amounts in fen. Set them before show(), which copies them into the price labels once.
         */
        private int wechatAmount;
        private int alipayAmount;

        /**
         * Optional; when it is null, the channel clicks are not reported to EventTracker.
         */
        private AnalyticsNameProvider statTracker;

        public RechargeDialog(Context context) {
            this.context = context;
            dialog = new Dialog(context, R.style.CustomDialog);
        }

        public int getWechatAmount() {
            return wechatAmount;
        }

        public void setWechatAmount(int wechatAmount) {
            this.wechatAmount = wechatAmount;
        }

        public int getAlipayAmount() {
            return alipayAmount;
        }

        public void setAlipayAmount(int alipayAmount) {
            this.alipayAmount = alipayAmount;
        }

        public PayCallback getPayListener() {
            return payListener;
        }

        public void setPayListener(PayCallback payListener) {
            this.payListener = payListener;
        }

        public void setStatTracker(AnalyticsNameProvider statTracker) {
            this.statTracker = statTracker;
        }

        public void show() {
            View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_recharge, null);
            dialog.setContentView(dialogView);

            closeButton = (Button) dialogView.findViewById(R.id.dialog_close);
            wechatPayButton = (RelativeLayout) dialogView.findViewById(R.id.dialog_recharge_wxpay);
            alipayPayButton = (RelativeLayout) dialogView.findViewById(R.id.dialog_recharge_alipay);

            wechatPriceView = (TextView) dialogView.findViewById(R.id.dialog_recharge_wxpay_price);
            alipayPriceView = (TextView) dialogView.findViewById(R.id.dialog_recharge_alipay_price);

            wechatPriceView.setText(formatPrice(getWechatAmount()));
            alipayPriceView.setText(formatPrice(getAlipayAmount()));
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            wechatPayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (statTracker != null) {
                        EventTracker.startPageByResId(R.string.umeng_whiteboard_recharge_wx_click, statTracker);
                    }
                    // Writes 3 to the shared static mode field before building the order;
                    // PayDialog's wallet path writes 1 to the same field.
                    ObtezoUtils.mode = 3;
                    ChargeRequest wechatOrder = createPayment(PayChannel.WECHAT, getWechatAmount());
                    // The dialog closes after the order is handed over, whether or not a
                    // PayCallback was set.
                    if (wechatOrder != null) {
                        if (getPayListener() != null) {
                            getPayListener().submitOrder(wechatOrder);
                        }
                        dismiss();
                    }
                }
            });

            alipayPayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (statTracker != null) {
                        EventTracker.startPageByResId(R.string.umeng_whiteboard_recharge_ali_click, statTracker);
                    }
                    ObtezoUtils.mode = 3;
                    ChargeRequest alipayOrder = createPayment(PayChannel.ALIPAY, getAlipayAmount());
                    if (alipayOrder != null) {
                        if (getPayListener() != null) {
                            getPayListener().submitOrder(alipayOrder);
                        }
                        dismiss();
                    }
                }
            });

            // Unlike the other dialogs, this one spans the full screen width.
            dialog.show();
            int windowWidth = ScreenUtils.getScreenWidth(context);
            dialog.getWindow().setLayout(windowWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        public void dismiss() {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        /**
         * Divides by 100 as a float and appends the yuan sign. 1990 gives 19.9元, and 2000 gives
         * 20.0元 because float-to-string conversion keeps one decimal.
         */
        private String formatPrice(int fenAmount) {
            return (fenAmount / 100f) + "元";
        }

        /**
         * Builds an order holding only the channel and the amount in fen. Nothing is sent here;
         * submitting is left to the PayCallback.
         */
        private ChargeRequest createPayment(PayChannel channel, int rechargeAmount) {
            ChargeRequest order = new ChargeRequest();
            order.setChannel(channel);
            order.setAmount(rechargeAmount);
            return order;
        }
    }

    /**
     * Lets the user pay a cost either with points or with money. Each option shows its pay button
     * only when the balance covers the cost; otherwise it offers a way to earn points or to top up
     * instead. Balances, costs and listeners must all be set before show().
     */
    public static class PayDialog {
        public interface OnDialogClickListener {
            public void onClick(Dialog dialog);
        }

        private BackActionBarActivity activity;
        private Dialog dialog;

        /**
         * Balances and prices compared in show(). The money values go through
         * PayUtils.formatFenToYuan for display, while point values are shown as plain integers.
         */
        private int integral;
        private int money;
        private int integralCost;
        private int moneyCost;

        private String tip;

        private View.OnClickListener integralListener;
        private View.OnClickListener moneyListener;

        private TextView tipView;
        private TextView integralView;
        private TextView moneyView;
        private Button integralButton;
        private Button moneyButton;
        private Button walletButton;
        private Button taskButton;

        private LinearLayout walletLayout;

        public PayDialog(BackActionBarActivity activity) {
            this.activity = activity;
            dialog = new Dialog(activity, R.style.CustomDialog);
        }

        public void setTip(String tip) {
            this.tip = tip;
        }

        public void setIntegral(int integral) {
            this.integral = integral;
        }

        public void setMoney(int money) {
            this.money = money;
        }

        /**
         * The listener is attached only when the point balance covers the cost. Otherwise a task
         * button replaces the integral button and this listener is never used.
         */
        public void setIntegralButton(int cost, View.OnClickListener listener) {
            this.integralCost = cost;
            this.integralListener = listener;
        }

        public void setMoneyButton(int cost, View.OnClickListener listener) {
            this.moneyCost = cost;
            this.moneyListener = listener;
        }

        /**
         * Forwarded straight to the dialog, so it takes effect whether it is set before or after
         * show().
         */
        public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
            dialog.setOnCancelListener(listener);
        }

        public void show() {
            View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_pay, null);
            dialog.setContentView(dialogView);

            tipView = (TextView) dialogView.findViewById(R.id.dialog_pay_tip);
            integralView = (TextView) dialogView.findViewById(R.id.dialog_pay_integral);
            moneyView = (TextView) dialogView.findViewById(R.id.dialog_pay_money);

            integralButton = (Button) dialogView.findViewById(R.id.dialog_pay_btn_integral);
            taskButton = (Button) dialogView.findViewById(R.id.dialog_pay_btn_task);
            moneyButton = (Button) dialogView.findViewById(R.id.dialog_pay_btn_money);

            walletLayout = (LinearLayout) dialogView.findViewById(R.id.dialog_pay_wallet_layout);
            walletButton = (Button) dialogView.findViewById(R.id.dialog_btn_go_wallet);


            // The resources contain a literal %1$s placeholder, filled by plain text replacement
            // rather than String.format, so any other format specifiers in the string are left as
            // they are.
            String integralTip = activity.getResources().getString(R.string.pay_total_integral).replace("%1$s", String.valueOf(integral));
            String moneyTip = activity.getResources().getString(R.string.pay_total_money).replace("%1$s", PayUtils.formatFenToYuan(money));

            tipView.setText(tip);
            integralView.setText(integralTip);
            moneyView.setText(moneyTip);

            // A balance equal to the cost is enough. With a cost of 50, a balance of 30 shows the
            // task button, which opens UserTaskActivity and closes the dialog; a balance of 50
            // shows the integral button labelled with the cost.
            if (integral < integralCost) {
                taskButton.setVisibility(View.VISIBLE);
                taskButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, UserTaskActivity.class);
                        activity.startActivity(intent);
                        dismiss();
                    }
                });
                integralButton.setVisibility(View.GONE);
            } else {
                taskButton.setVisibility(View.GONE);
                integralButton.setVisibility(View.VISIBLE);

                String btnText = activity.getResources().getString(R.string.pay_btn_integral).replace("%1$s", String.valueOf(integralCost));
                integralButton.setText(btnText);
                integralButton.setOnClickListener(integralListener);
            }

            // Money follows the same rule. Below the cost, the pay button hides and the wallet
            // layout appears; its button sets the shared mode field to 1, opens ChargeActivity and
            // closes the dialog.
            if (money < moneyCost) {
                moneyButton.setVisibility(View.GONE);
                walletLayout.setVisibility(View.VISIBLE);
                walletButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ObtezoUtils.mode = 1;
                        activity.startActivity(new Intent(activity, ChargeActivity.class));
                        dismiss();
                    }
                });
            } else {
                moneyButton.setVisibility(View.VISIBLE);
                walletLayout.setVisibility(View.GONE);

                String btnText = activity.getResources().getString(R.string.pay_btn_money).replace("%1$s", PayUtils.formatFenToYuan(moneyCost));
                moneyButton.setText(btnText);
                // Clicks go straight to the caller's listener, and the dialog stays open unless
                // that listener dismisses it.
                moneyButton.setOnClickListener(moneyListener);
            }

            dialog.show();
            int windowWidth = ScreenUtils.getScreenWidth(activity);
            int dialogWidth = windowWidth * 84 / 100;
            dialog.getWindow().setLayout(dialogWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        public void dismiss() {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * A configurable prompt to register or log in. Every view lookup is null-checked, so a
     * caller-supplied layout may leave out any of these views. When the caller provides no
     * register or login listener, the dialog falls back to opening RegisterActivity for a result
     * under REQUEST_CODE_LOGIN.
     */
    public static class LoginOptionDialog {
        public interface OnDialogClickListener {
            public void onClick(Dialog dialog);
        }

        private BackActionBarActivity activity;
        private Dialog dialog;

        /**
         * Zero means unset; show() then picks the default option layout and stores it, so later
         * calls reuse it.
         */
        private int layoutRes;
        private String title;
        private String subtitle;

        private String registerText;
        private OnDialogClickListener registerListener;

        private OnDialogClickListener loginListener;
        private String leftText;
        private String rightText;

        private OnDialogClickListener optionListener;
        private String optionText;

        private int secondaryRes;
        /**
         * A value of 0 leaves the layout's own image untouched.
         */
        private int imageRes;

        public LoginOptionDialog(BackActionBarActivity activity) {
            this.activity = activity;
            dialog = new Dialog(activity, R.style.CustomDialog);
        }

        public void setLayoutRes(int layoutRes) {
            this.layoutRes = layoutRes;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setSubtitle(String subtitle) {
            this.subtitle = subtitle;
        }

        public void setRegisterButton(String text, OnDialogClickListener listener) {
            this.registerText = text;
            this.registerListener = listener;
        }

        public void setLoginButtons(String leftText, String rightText, OnDialogClickListener listener) {
            this.leftText = leftText;
            this.rightText = rightText;
            this.loginListener = listener;
        }

        public void setOptionLeft(String optionText, OnDialogClickListener listener) {
            this.optionText = optionText;
            this.optionListener = listener;
        }

        public void setSecondaryRes(int res) {
            this.secondaryRes = res;
        }

        public void setImageRes(int imageRes) {
            this.imageRes = imageRes;
        }

        public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
            dialog.setOnCancelListener(listener);
        }

        public void show() {
            if (layoutRes == 0) {
                layoutRes = R.layout.dialog_main_option;
            }
            View dialogView = LayoutInflater.from(activity).inflate(layoutRes, null);
            dialog.setContentView(dialogView);

            Button registerButton = (Button) dialogView.findViewById(R.id.btnDialogQuestionDetailRegister);
            LinearLayout loginLayout = (LinearLayout) dialogView.findViewById(R.id.llDialogQuestionDetailLogin);
            TextView leftView = (TextView) dialogView.findViewById(R.id.tvDialogLoginLeft);
            TextView rightView = (TextView) dialogView.findViewById(R.id.tvDialogLoginRight);

            LinearLayout optionLayout = (LinearLayout) dialogView.findViewById(R.id.llDialogQuestionDetailOptionLeft);
            TextView optionView = (TextView) dialogView.findViewById(R.id.tvDialogLoginOptionLeft);

            ImageView imageView = (ImageView) dialogView.findViewById(R.id.imvDialogQuestionDetailImage);
            if (imageView != null && imageRes != 0) {
                imageView.setImageResource(imageRes);
            }

            if (registerButton != null) {
                if (registerText != null) {
                    registerButton.setText(registerText);
                }

                // A caller's listener receives the dialog and decides whether to close it. Without
                // one, DismissAndStartListener closes the dialog and starts RegisterActivity for a
                // result.
                if (registerListener != null) {
                    registerButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            registerListener.onClick(dialog);
                        }
                    });
                } else {
                    registerButton.setOnClickListener(new DismissAndStartListener(dialog, RegisterActivity.class, activity));
                }
            }

            if (loginLayout != null) {
                if (leftView != null && leftText != null) {
                    leftView.setText(leftText);
                }

                if (rightView != null && rightText != null) {
                    rightView.setText(rightText);
                }

                if (loginListener != null) {
                    loginLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loginListener.onClick(dialog);
                        }
                    });
                } else {
                    dialog.dismiss();
                    // The default login click starts RegisterActivity with the extra set to 4 and
                    // waits for a result under REQUEST_CODE_LOGIN. Unlike the register default,
                    // the click itself does not close the dialog.
                    loginLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setClass(activity, RegisterActivity.class);
                            intent.putExtra("com.leshangxue.login.REGISTER_OR_FORGOTPASS", 4);
                            activity.startActivityForResult(intent, REQUEST_CODE_LOGIN);
                        }
                    });
                }
            }
            // Unlike the other labels, the option text is set even when it is null, which leaves
            // the view empty.
            if (optionLayout != null) {
                if (optionView != null && optionLayout != null) {
                    optionView.setText(optionText);
                }
                // Without an option listener, the option row gets no click handler.
                if (optionListener != null) {
                    optionLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            optionListener.onClick(dialog);
                        }
                    });
                }
            }
            dialog.show();
            int windowWidth = ScreenUtils.getScreenWidth(activity);
            int dialogWidth = windowWidth * 90 / 100;
            dialog.getWindow().setLayout(dialogWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Reports the dialog's display to EventTracker by name every time show() runs.
            EventTracker.startPageByName(activity.getResources().getString(R.string.umeng1_show_login_dialog), activity);
        }

        public void dismiss() {
            dialog.dismiss();
        }

        /**
         * Closes the given dialog before starting the target activity for a result under
         * REQUEST_CODE_LOGIN, and logs the activity and target for debugging. It keeps its own
         * dialog and activity references, which shadow the outer fields of the same names.
         */
        class DismissAndStartListener implements View.OnClickListener {
            Dialog dialog;
            Class<?> target;
            Activity activity;

            public DismissAndStartListener(Dialog dialog, Class<?> target, Activity activity) {
                this.dialog = dialog;
                this.target = target;
                this.activity = activity;
            }

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Logger.logDebug("dialog creater", activity + " : " + target);
                Intent intent = new Intent(activity, target);
                activity.startActivityForResult(intent, REQUEST_CODE_LOGIN);
            }
        }
    }

    /**
     * Shows a shop item's image, name, price and HTML description, with an exchange button whose
     * state depends on the mode. MODE_NORMAL always disables the button, and MODE_CHECK_BALANCE
     * enables it only when the user's balance covers the price.
     */
    public static class MallItemDialog {
        private MallItem item;
        private Activity activity;
        private Dialog dialog;

        /**
         * Callers pass these values as the int mode. Any other value leaves the button in the
         * layout's default state.
         */
        private static final int MODE_CHECK_BALANCE = 1;
        private static final int MODE_NORMAL = 0;

        private int mode = MODE_NORMAL;

        public MallItemDialog(MallItem item, int mode, Activity activity) {
            this.item = item;
            this.activity = activity;
            this.mode = mode;
            this.dialog = new Dialog(activity, R.style.CustomDialog);
        }

        public void show() {
            View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_mall_item_detail, null);
            TextView nameView = (TextView) dialogView.findViewById(R.id.tvDialogMallItemName);
            TextView priceView = (TextView) dialogView.findViewById(R.id.tvDialogMallItemPrice);
            TextView descriptionView = (TextView) dialogView.findViewById(R.id.tvDialogMallItemDescription);
            ImageView imageView = (ImageView) dialogView.findViewById(R.id.ivDialogMallItemDetail);
            Button exchangeButton = (Button) dialogView.findViewById(R.id.btnDialogMallItemExchange);
            TextView getCoinsView = (TextView) dialogView.findViewById(R.id.tvDialogMallItemGetCoins);

            ImageLoadHelper.displayImageCached(imageView, item.getImageUrl(), true);

            // The description is parsed as HTML, so markup in it becomes styling. A null
            // description leaves the layout's text in place.
            if (item.getDescription() != null) {
                descriptionView.setText(Html.fromHtml(item.getDescription()));
            }

            if (item.getName() != null) {
                nameView.setText(item.getName());
            }

            // The price is converted to text first, because TextView.setText given an int treats
            // the int as a resource id.
            priceView.setText("" + item.getPrice());

            if (mode == MODE_NORMAL) {
                exchangeButton.setEnabled(false);
                getCoinsView.setVisibility(View.INVISIBLE);
            } else if (mode == MODE_CHECK_BALANCE) {
                // A balance equal to the price is enough to exchange. A shortfall disables the
                // button and shows a link that closes the dialog and opens MainActivity on the tab
                // named by ActivityRouter.
                if (UserInfo.getInstance().getAccount_balance() < item.getPrice()) {
                    exchangeButton.setEnabled(false);
                    exchangeButton.setText("学币不足");
                    getCoinsView.setVisibility(View.VISIBLE);
                    getCoinsView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            activity.startActivity(new Intent(activity, MainActivity.class).putExtra("TARGET_TAB", ActivityRouter.getTabName(ActivityRouter.TARGET_SQUARE)));
                        }
                    });
                } else {
                    exchangeButton.setEnabled(true);
                    exchangeButton.setText("兑换");
                    getCoinsView.setVisibility(View.INVISIBLE);
                }
            }

            // The listener is attached in every mode, but a disabled button ignores clicks. Only
            // an enabled button opens ConvertGoodsActivity with the item, for a result under
            // request code 26.
            exchangeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    Intent intent = new Intent(activity, ConvertGoodsActivity.class).putExtra("GOODSITEM", item);
                    activity.startActivityForResult(intent, 26);
                }
            });
            // The content is set after all views are bound. The window is then sized to 74%
            // (37/50) of the screen width and 80% of its height, so 1080 by 1920 px gives 799 by
            // 1536.
            dialog.setContentView(dialogView);
            dialog.show();
            int windowWidth = ScreenUtils.getScreenWidth(activity);
            int dialogWidth = windowWidth * 37 / 50;
            int windowHeight = ScreenUtils.getScreenHeight(activity);
            int dialogHeight = windowHeight * 80 / 100;
            dialog.getWindow().setLayout(dialogWidth, dialogHeight);
        }

        public void dismiss() {
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Shows download progress for an update. As the UpdateDownloader's ProgressListener, it
     * receives progress and finish events and switches to the UI thread before touching views. The
     * back key is consumed and outside touches are ignored, so the user cannot close the dialog;
     * it closes when a download succeeds. On failure it offers a redownload, which restarts the
     * same updater with the stored URL.
     */
    public static class DownloadDialog implements UpdateDownloader.ProgressListener {

        private Dialog dialog;
        private BackActionBarActivity activity;

        /******
         * for redownload
         */
        UpdateDownloader updater;
        String apkUrl;
        private String headerUrl;
        /****************
         * dialog content views
         */
        ImageView headerImage;
        SeekBar progressBar;
        TextView hintView;
        TextView prepareView;
        TextView pointView;
        LinearLayout tipLayout;
        Button redownloadButton;

        public DownloadDialog(BackActionBarActivity activity) {
            this.activity = activity;
            this.dialog = new Dialog(activity, R.style.UpdateDialog);
        }

        /**
         * The redownload handler reads these fields at click time, so they may be set after
         * show(), as UpdateDialog does.
         */
        public void setUpdater(UpdateDownloader updater, String apkUrl) {
            this.updater = updater;
            this.apkUrl = apkUrl;
        }

        public boolean isShowing() {
            return dialog != null && dialog.isShowing();
        }

        public void setHeaderUrl(String url) {
            this.headerUrl = url;
        }

        /**
         * These setters write directly into views found in show(), so they only work after show()
         * has run. Progress is out of 100, the bar's maximum.
         */
        public void setProgress(int progress) {
            progressBar.setProgress(progress);
        }

        public void setHint(String text) {
            hintView.setText(text);
        }

        public void setStatus(String prepare, String point) {
            prepareView.setText(prepare);
            pointView.setText(point);
        }

        /**
         * The content is replaced before the dismiss/show pair, so a second call rebuilds the
         * views and shows the dialog again.
         */
        public void show() {
            View downloadDialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_downloading, null);
            dialog.setContentView(downloadDialogView);
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog.show();

            dialog.setCanceledOnTouchOutside(false);
            // Consuming KEYCODE_BACK for both press and release keeps back from cancelling the
            // dialog; every other key passes through.
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        return true;
                    }
                    return false;
                }
            });

            headerImage = (ImageView) downloadDialogView.findViewById(R.id.iv_download_header);
            progressBar = (SeekBar) downloadDialogView.findViewById(R.id.sb_download);
            hintView = (TextView) downloadDialogView.findViewById(R.id.tv_downloadDialog_hint);
            prepareView = (TextView) downloadDialogView.findViewById(R.id.tv_downloadDialog_prepare);
            pointView = (TextView) downloadDialogView.findViewById(R.id.tv_downloadDialog_point);

            tipLayout = (LinearLayout) downloadDialogView.findViewById(R.id.layout_download_tip);
            redownloadButton = (Button) downloadDialogView.findViewById(R.id.btn_redownload);

            redownloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a network, nothing happens beyond what checkNetworkOrToast shows.
                    // Otherwise the tip layout comes back and the updater restarts in immediate
                    // mode, with this dialog re-registered as its listener.
                    if (NetworkUtil.checkNetworkOrToast()) {
                        redownloadButton.setVisibility(View.GONE);
                        tipLayout.setVisibility(View.VISIBLE);
                        if (updater != null) {
                            updater.startDownload(UpdateDownloader.MODE_IMMEDIATE, apkUrl);
                            updater.setListener(DownloadDialog.this);
                        }
                    }
                }
            });
            // The seek bar is only a display: it has no thumb, a range of 0 to 100, and is
            // disabled so the user cannot drag it.
            progressBar.setThumb(null);
            progressBar.setMax(100);
            progressBar.setEnabled(false);

            ImageLoaderHelper.getInstance().loadUrlIntoIntoWithUILStretched(headerUrl, headerImage, R.drawable.update_default_heaview, 1);

            int windowWidth = ScreenUtils.getScreenWidth(activity);
            // 24 dp, converted to pixels for the current density, is taken off each side. At
            // density 3 that is 72 px, so a 1080 px screen gives a 936 px wide dialog.
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, activity.getResources().getDisplayMetrics());
            dialog.getWindow().setLayout(windowWidth - margin * 2, LinearLayout.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setGravity(Gravity.CENTER);
        }

        void dismiss() {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        public void onProgress(final int progress, final int tick) {
            // Views may only be changed on the UI thread, hence the post. The early return skips
            // events that arrive after the dialog has closed.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (dialog == null || !dialog.isShowing()) {
                        return;
                    }
                    // tick cycles the dots every three calls: 0 gives three dots, 1 gives one and
                    // 2 gives two, so tick 4 shows one dot. A negative tick matches no case and
                    // leaves the status unchanged.
                    switch (tick % 3) {
                        case 0:
                            setStatus("下载中", "...");
                            break;
                        case 1:
                            setStatus("下载中", ".");
                            break;
                        case 2:
                            setStatus("下载中", "..");
                    }
                    setProgress(progress);
                    // The hint depends on tick alone: above 20 the third message, 11 to 20 the
                    // second, otherwise the first. Tick 15 gives the second.
                    if (tick > 20) {
                        setHint("千万不要放弃哦");
                    } else if (tick > 10) {
                        setHint("再耐心等待一下吧！");
                    } else {
                        setHint("这可能需要一会儿，但很有必要哦");
                    }
                }
            });
        }

        /**
         * Starts the system package installer on the file through the application context. That
         * context has no task of its own, so FLAG_ACTIVITY_NEW_TASK is required.
         */
        public void installApk(String filePath) {
            Intent installIntent = new Intent();
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            installIntent.setAction(Intent.ACTION_VIEW);
            installIntent.setDataAndType(Uri.fromFile(new File(filePath)), "application/vnd.android.package-archive");
            LeshangxueApplication.getGlobalContext().startActivity(installIntent);
        }

        @Override
        public void onFinished(final boolean success, final String finalApkPath, final int code) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // On success the dialog closes, and finish type 1 plus the current time are
                    // written to the download_sp preferences with commit(), which writes
                    // synchronously. Only then is the installer started.
                    if (success) {
                        dismiss();
                        SharedPreferences sp = LeshangxueApplication.getGlobalContext().getSharedPreferences(
                                "download_sp", Context.MODE_PRIVATE);
                        sp.edit()
                                .putInt("finish_type", 1)
                                .putLong("finish_time", System.currentTimeMillis())
                                .commit();
                        installApk(finalApkPath);
                        return;
                    } else if (code == 0) {
                        ToastUtil.showLong("存储空间不可用，请关闭USB存储器");
                        tipLayout.setVisibility(View.GONE);
                        redownloadButton.setVisibility(View.VISIBLE);
                        return;
                    }

                    ToastUtil.showLong("下载遇到问题咯");
                    tipLayout.setVisibility(View.GONE);
                    redownloadButton.setVisibility(View.VISIBLE);
                    return;
                }
            });
        }

    }

    /**
     * Announces an update with a title, text and header image. Its button either installs an APK
     * that is already downloaded, or closes this dialog and starts the download in the attached
     * DownloadDialog. With exitOnBack set, the close icon is hidden and back finishes the host
     * activity.
     */
    public static class UpdateDialog implements View.OnClickListener {
        private boolean cancelable;
        private boolean exitOnBack;
        private String title;
        private String content;
        private String headerUrl;
        private BackActionBarActivity activity;

        private String buttonText;
        private String apkUrl;
        private Dialog dialog;

        //update manager
        private UpdateDownloader updater;
        DownloadDialog downloadDialog;

        public UpdateDialog(BackActionBarActivity activity) {
            this.dialog = new Dialog(activity, R.style.UpdateDialog);
            this.activity = activity;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setHeaderUrl(String headerUrl) {
            this.headerUrl = headerUrl;
        }

        public void setApkUrl(String apkUrl) {
            this.apkUrl = apkUrl;
        }

        public void setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
        }

        public void setExitOnBack(boolean exit) {
            this.exitOnBack = exit;
        }

        public void setButtonText(String buttonText) {
            this.buttonText = buttonText;
        }

        public void setContent(String content) {
            this.content = content;
        }

        /**
         * The first non-null updater is kept, and later calls are ignored once one is held.
         */
        public void setUpdater(UpdateDownloader updater) {
            if (this.updater == null) {
                this.updater = updater;
            }
        }

        public boolean isShowing() {
            return dialog != null && dialog.isShowing();
        }

        /**
         * This and setUpdater must both be called before the update button is tapped with an
         * apkUrl set, because onClick uses them without null checks.
         */
        public void setDownloadDialog(DownloadDialog dialog) {
            this.downloadDialog = dialog;
        }

        public void show() {
            Logger.logDebug("UpDateDialogCreater", "enter showUpdateDialog");
            // Returns without showing when the activity is missing or finishing, since a dialog
            // cannot be attached to a window that is being torn down.
            if (activity == null || activity.isFinishing()) {
                return;
            }

            Logger.logDebug("UpDateDialogCreater", "go show showUpdateDialog");

            View parent = LayoutInflater.from(activity).inflate(R.layout.dialog_update, null);

            dialog.setContentView(parent);
            // show() is skipped when the dialog is already visible, so a repeat call only replaces
            // the content and rebinds it.
            if (!dialog.isShowing()) {
                dialog.show();
            }

            dialog.setCanceledOnTouchOutside(false);

            // The shorter screen side is used, so the width matches portrait in landscape. 15 dp
            // is taken off each side: 1080 by 1920 at density 3 gives 1080 - 90 = 990 px.
            int windowWidth = Math.min(ScreenUtils.getScreenWidth(activity), ScreenUtils.getScreenHeight(activity));
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, activity.getResources().getDisplayMetrics());
            dialog.getWindow().setLayout(windowWidth - margin * 2, LinearLayout.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setGravity(Gravity.CENTER);

            ImageView closeImageView = (ImageView) parent.findViewById(R.id.iv_update_close);
            ImageView headerView = (ImageView) parent.findViewById(R.id.iv_update_header);
            Button updateButton = (Button) parent.findViewById(R.id.btn_updatedialog);
            TextView titleText = (TextView) parent.findViewById(R.id.tv_title_updatedialog);
            TextView contentText = (TextView) parent.findViewById(R.id.tv_message_updatedialog);

            titleText.setText(title);
            contentText.setText(content);
            updateButton.setText(buttonText);
            ImageLoaderHelper.getInstance().loadUrlIntoIntoWithUILStretched(headerUrl, headerView, R.drawable.update_default_heaview, 1);

            if (exitOnBack) {
                closeImageView.setVisibility(View.GONE);
            } else {
                closeImageView.setVisibility(View.VISIBLE);
            }

            closeImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventTracker.startPageByName("close_updatedialog_by_X_button", activity);
                    dismiss();
                }
            });
            updateButton.setOnClickListener(this);
            // Only the ACTION_DOWN of back is handled, so each press acts once. With exitOnBack,
            // the host activity is finished with result 64 and the key is consumed. Otherwise the
            // close is only reported, and returning false leaves back to the dialog's default
            // handling.
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (exitOnBack) {
                            EventTracker.startPageByName("exist_app_when_updatedialog_show_by_press_back", activity);
                            activity.setResult(64);
                            activity.finish();
                            return true;
                        } else {
                            EventTracker.startPageByName("close_updatedialog_by_press_back", activity);
                        }
                    }
                    return false;
                }
            });
        }

        public void dismiss() {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        public void onClick(View v) {
            // The id check limits this handler to the update button. An empty apkUrl makes the tap
            // do nothing and leaves the dialog open.
            if (v.getId() == R.id.btn_updatedialog) {
                if (!TextUtils.isEmpty(apkUrl)) {
                    dismiss();
                    // If the APK is not downloaded yet, the download dialog is shown before the
                    // updater starts and is then registered as its listener. Otherwise the updater
                    // installs the existing file directly.
                    if (!UpdateDownloader.isDownloaded()) {
                        downloadDialog.setHeaderUrl(headerUrl);
                        downloadDialog.show();
                        downloadDialog.setUpdater(updater, apkUrl);
                        updater.startDownload(UpdateDownloader.MODE_IMMEDIATE, apkUrl);
                        updater.setListener(downloadDialog);
                        EventTracker.startPageByName("download_the_new_apk", activity);
                    } else {
                        EventTracker.startPageByName("install_apk_without_download", activity);
                        updater.installApk();
                    }
                }
            }
        }
    }
}
