/*
 * Shows the user's wallet: cash balance, membership days and deadline, voucher count, unpaid
 * orders and a recharge-package entry, on two card pages the user can flip between. onResume calls
 * ensureLoggedIn, which either requests the balance or opens registration for a result.
 * onActivityResult then repeats the check or closes the screen if the user is still logged out.
 * onBalanceLoaded parses the balance response, fills the fields and views, and decides whether the
 * pages can be flipped. A flip runs in two halves: flipPage turns the container away,
 * FlipAnimationListener posts SwitchPageRunnable when that ends, and the runnable swaps the
 * visible page and indicators and turns the container back.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.payment.PayUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.Expense;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.util.ArrayList;

import org.json.JSONObject;

import unnamed.Flip3dAnimation;
import unnamed.Logger;
import unnamed.PayRequester;
import unnamed.PreferenceStore;
import unnamed.ResponseListener;
import unnamed.ToastUtil;

public class MyNewWalletActivity extends BackActionBarActivity {
    private final String TAG = "MyNewWalletActivity";
    private static final int REQUEST_CODE_REGISTER = 1000;

    private TextView balanceText;
    private LinearLayout walletContent;
    private Button chargeButton;
    private View page1;
    private View page2;
    private FrameLayout chargeFrame;
    /**
     * Number of page indicators built in initViews. Indicators 0 and 1 are always read by index,
     * so this must stay at least 2.
     */
    private int pageCount = 2;
    private ImageButton noNetButton;


    private boolean animating = false;
    // 积分标志变换
    private ViewGroup pointsContainer;
    /**
     * Passed as a parcelable list to the consumption history screen.
     */
    private ArrayList<Expense> expenses;
    private boolean isMember = false;
    /**
     * Raw balance from the server. It is displayed through PayUtils.formatFenToYuan and passed
     * unconverted to the consumption history screen.
     */
    private int remainBalance;
    private int memberRemainDays;
    private RelativeLayout unusedLayout;
    private TextView unusedTextView;
    private ArrayList<ImageView> pageIndicators;
    // Wallet Container
    private ViewGroup pageContainer;


    private UserInfo.CashBalanceChangeListener balanceListener;
    /**
     * Set from the optional unpaid_orders field, which defaults to 0 when absent.
     */
    private int unpaidOrderCount = 0;

    private TextView correctTutorNumText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarAsBack("\u5145\u503c");
        // Views are looked up once here, while the balance is requested from onResume, so it
        // reloads every time the screen comes back to the front.
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        ensureLoggedIn();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_new_my_wallet;
    }

    void initViews() {
        noNetButton = (ImageButton) findViewById(R.id.mywallet_nonet);
        chargeButton = (Button) findViewById(R.id.btnMyWalletCharge);
        walletContent = (LinearLayout) findViewById(R.id.llmywallet);
        pageContainer = (ViewGroup) findViewById(R.id.mywallet_container);
        page1 = findViewById(R.id.mywallet_page1);
        correctTutorNumText = (TextView) findViewById(R.id.tv_correct_tutor_num);
        page1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flipPage(1, 0, -90);
            }
        });
        balanceText = (TextView) findViewById(R.id.mywallet_head1_tv_money);
        page2 = findViewById(R.id.mywallet_page2);
        page2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flipPage(2, 0, -90);
            }
        });

        deadlineText = (TextView) findViewById(R.id.mywallet_head2_deadline);
        dayText = (TextView) findViewById(R.id.mywallet_head2_tv_day);
        pointsContainer = (ViewGroup) findViewById(R.id.mywallet_points);
        chargeFrame = (FrameLayout) findViewById(R.id.fl_charge);

        // init points / indicators
        pageIndicators = new ArrayList<ImageView>();
        // Sizes are given in dp and converted to pixels for the screen density; for example, 18 dp
        // becomes 36 px at density 2.0. The 6 dp value is used as padding on both the left and
        // right sides.
        int leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6.0f, getResources().getDisplayMetrics());
        int indicatorWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18.0f, getResources().getDisplayMetrics());
        int indicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9.0f, getResources().getDisplayMetrics());

        for (int i = 0; i < pageCount; i++) {
            ImageView img = new ImageView(this);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(indicatorWidth, indicatorHeight);
            img.setLayoutParams(lp);
            img.setBackgroundColor(Color.argb(0, 255, 255, 255));
            img.setPadding(leftMargin, 0, leftMargin, 0);
            pageIndicators.add(img);
            // The first indicator starts as current; onBalanceLoaded and SwitchPageRunnable set
            // these images again later.
            if (i == 0) {
                pageIndicators.get(i).setImageResource(R.drawable.mywallet_current);
            } else {
                pageIndicators.get(i).setImageResource(R.drawable.mywallet_nocurrent);
            }
        }
        pointsContainer.setVisibility(View.VISIBLE);
        // Clearing the container first leaves exactly the two indicators built above.
        pointsContainer.removeAllViews();
        pointsContainer.addView(pageIndicators.get(0));
        pointsContainer.addView(pageIndicators.get(1));
        redPointUnpaid = (ImageView) findViewById(R.id.my_wallet_RedPointUnpaid);
        cardsLayout = (RelativeLayout) findViewById(R.id.my_wallet_cards_layout);
        packageStatusText = (TextView) findViewById(R.id.tvPackageStatus);
        luckMoneyAmountText = (TextView) findViewById(R.id.tvLuckmoneyAmount);
        unpaidAmountText = (TextView) findViewById(R.id.tvunPaidAmount);
    }

    // 初始化消费记录列表
    private void initExpenses() {
            expenses = new ArrayList<Expense>();
    }

    private void registerBalanceListener() {
        this.balanceListener = new UserInfo.CashBalanceChangeListener() {
            @Override
            public void onCashBalanceChanged() {
                if (balanceText != null) {
                    balanceText.setText(UserInfo.getInstance().getCashBalance());
                }
            }
        };
        UserInfo.getInstance().addOnCashBalanceChangeListener(this.balanceListener);
    }

    /**
     * Swaps between the retry button and the wallet content plus charge area. INVISIBLE keeps the
     * hidden views' space in the layout.
     */
    void setNoNetworkState(boolean on) {
        if (on) {
            noNetButton.setVisibility(View.VISIBLE);
            chargeFrame.setVisibility(View.INVISIBLE);
            walletContent.setVisibility(View.INVISIBLE);
        } else {
            noNetButton.setVisibility(View.INVISIBLE);
            chargeFrame.setVisibility(View.VISIBLE);
            walletContent.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result code of 64 from any request re-runs the login check. Otherwise, returning from
        // registration while still logged out closes the wallet.
        if (resultCode == 64) {
            ensureLoggedIn();
        } else if (requestCode == REQUEST_CODE_REGISTER) {
            if (!ObtezoUtils.isLoggedIn()) {
                finish();
            }
        }
    }

    private void requestBalance() {
        // onBalanceLoaded dismisses this dialog on both success and error.
        showProgressDialog("\u52a0\u8f7d\u4e2d\uff0e\uff0e\uff0e");
        PayRequester.getInstance().getRemainBalance2(new ResponseListener<String>() {
            @Override
            public void onError(VolleyError error) {
                // Errors pass null, which onBalanceLoaded treats as the no-network state.
                onBalanceLoaded(null);
            }

            @Override
            public void onResponse(String response) {
                onBalanceLoaded(response);
            }
        });
    }

    /**
     * Empty or null data shows the no-network state. Otherwise the data must be JSON with status,
     * msg and data. For status 0, user_account fills the fields and views; any other status shows
     * msg as a toast. A missing or mistyped required key throws, is caught and only logged, and
     * views keep whatever was set before the failure.
     */
    public void onBalanceLoaded(String data) {
        dismissProgress();
        if (TextUtils.isEmpty(data)) {
            setNoNetworkState(true);
        } else {
            setNoNetworkState(false);
            try {
                JSONObject result = new JSONObject(data);
                int status = result.getInt("status");
                String msg = result.getString("msg");
                JSONObject unProcessedData = result.getJSONObject("data");
                // The data object is read before status is checked, so a non-zero status without a
                // data object is only logged, with no toast.
                if(status == 0) {
                    JSONObject account = unProcessedData.getJSONObject("user_account");
                    memberRemainDays = account.getInt("member_remain_days");
                    memberDeadline = account.getString("member_deadline");
                    // Only a member_user value of 1 counts as a member.
                    if (account.getInt("member_user") == 1) {
                        isMember = true;
                    } else {
                        isMember = false;
                    }
                    unpaidOrderCount = account.optInt("unpaid_orders",0);
                    luckMoneyCount = account.getInt("red_packet_num");
                    JSONObject packageStatus = account.getJSONObject("package_status");
                    int isShow  = packageStatus.getInt("is_show");
                    String packageMessage = packageStatus.getString("msg");
                    // These are final so the click listener can capture them. A show_history of 1
                    // opens RechargeCardsActivity; any other value opens the in-app browser. Both
                    // pass next_url as TARGET_URL.
                    final String nextUrl = packageStatus.getString("next_url");
                    final int showHistory = packageStatus.getInt("show_history");
                    // An is_show of 1 shows the package row; any other value removes it from the
                    // layout.
                    cardsLayout.setVisibility(isShow == 1?View.VISIBLE:View.GONE);
                    packageStatusText.setText(packageMessage);
                    cardsLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(showHistory == 1) {
                                Intent intent = new Intent(MyNewWalletActivity.this, RechargeCardsActivity.class);
                                intent.putExtra("TARGET_URL", nextUrl);
                                startActivity(intent);
                            } else {
                                Bundle bundle = new Bundle();
                                bundle.putString("TARGET_URL", nextUrl);
                                Intent intent = new Intent(MyNewWalletActivity.this, BrowserNewActivity.class).putExtras(bundle);
                                startActivity(intent);
                            }
                        }
                    });
                    remainBalance = account.getInt("remain_balance");
                    // Members get both pages clickable, with page2 shown and indicator 0 marked
                    // current. Non-members see only page1, with flipping disabled and the
                    // indicators hidden.
                    if (isMember) {
                        dayText.setText(String.valueOf(memberRemainDays));
                        deadlineText.setText("|" + memberDeadline);
                        page2.setClickable(true);
                        page1.setClickable(true);
                        page2.setVisibility(View.VISIBLE);
                        page1.setVisibility(View.INVISIBLE);
                        pageIndicators.get(1).setImageResource(R.drawable.mywallet_nocurrent);
                        pageIndicators.get(0).setImageResource(R.drawable.mywallet_current);
                        pointsContainer.setVisibility(View.VISIBLE);
                    } else {
                        dayText.setText("0");
                        deadlineText.setText("|\u60a8\u4e0d\u662f\u4f1a\u5458\u54e6\uff01");
                        page1.setClickable(false);
                        page2.setClickable(false);
                        pointsContainer.setVisibility(View.INVISIBLE);
                        page1.setVisibility(View.VISIBLE);
                        page2.setVisibility(View.INVISIBLE);
                    }

                    // The formatted balance is stored in the shared UserInfo as well as shown
                    // here.
                    UserInfo.getInstance().setCashBalance(PayUtils.formatFenToYuan(remainBalance));
                    balanceText.setText(PayUtils.formatFenToYuan(remainBalance));
                    // A count of 3 is shown as 3 followed by a fixed suffix; a count of 0 or less
                    // clears the text.
                    if(luckMoneyCount>0) {
                        luckMoneyAmountText.setText(luckMoneyCount + "\u4e2a\u53ef\u7528");
                    } else {
                        luckMoneyAmountText.setText("");
                    }
                    // A positive count shows the red dot and the count text; otherwise the dot is
                    // hidden and the text cleared.
                    if(unpaidOrderCount>0){
                        redPointUnpaid.setVisibility(View.VISIBLE);
                        unpaidAmountText.setText(unpaidOrderCount+"\u4e2a\u5f85\u652f\u4ed8");
                    } else {
                        redPointUnpaid.setVisibility(View.INVISIBLE);
                        unpaidAmountText.setText("");
                    }
                } else {
                    ToastUtil.showLong(msg);
                }
            } catch (Exception e) {
                Logger.logVerbose(TAG, "GetCashBalanceTask, error " + e);
            }
        }
    }

    /**
     * When logged out, registration is started for a result, and onActivityResult handles its
     * return.
     */
    private void ensureLoggedIn() {
        if (ObtezoUtils.isLoggedIn()) {
            requestBalance();
        } else {
            Intent registerIntent = new Intent();
            registerIntent.setClass(MyNewWalletActivity.this, RegisterActivity.class);
            startActivityForResult(registerIntent, REQUEST_CODE_REGISTER);
        }
    }

    // flip page in wallet
    private void flipPage(int position, float fromDegree, float toDegree) {
        // The pivot is the container's center, measured at call time so it matches the current
        // size.
        float centerX = this.pageContainer.getWidth() / 2.0f;
        float centerY = this.pageContainer.getHeight() / 2.0f;
        // The first half turns the container from fromDegree to toDegree (0 to -90 from both click
        // handlers) over 100 ms, accelerating. Fill-after holds the final angle until the second
        // half replaces the animation.
        Flip3dAnimation rotation = new Flip3dAnimation(fromDegree, toDegree,
                centerX, centerY, 310.0f, true);
        rotation.setDuration(100);
        rotation.setFillAfter(true);
        rotation.setInterpolator(new AccelerateInterpolator());
        // The listener carries the clicked page number, which decides how the pages are swapped.
        rotation.setAnimationListener(new FlipAnimationListener(position));

        this.pageContainer.startAnimation(rotation);
    }

    public void onClickBonus(View v) {
        startActivity(new Intent(this, BonusActivity.class));
    }

    public void onClickConsumeHis(View view) {
        Intent i = new Intent(this,ConsumeHistoryActivity.class);
        Bundle extras = new Bundle();
        // The consumption history screen gets the expenses, raw balance, membership flag and
        // voucher count in one bundle stored under the EXPENSES extra.
        extras.putParcelableArrayList("EXPENSES",expenses);
        extras.putInt("expenseAmount",remainBalance);
        extras.putBoolean("isVIP",isMember);
        extras.putInt("luckmoney",luckMoneyCount);
        i.putExtra("EXPENSES",extras);
        startActivity(i);
    }

    public void onClickChargeHis(View v) {
        startActivity(new Intent(this, ChargeListActivity.class));
    }
    public void onClickCharge(View v) {
        // The recharge URL comes from preferences and falls back to
        // ChargeActivity.HUAWEI_PAY_URL.
        String chargeUrl = PreferenceStore.getInstance().getString("whiteborad_recharge_url", ChargeActivity.HUAWEI_PAY_URL);
        // Opens the in-app browser with TARGET_URL, the same key the package row uses.
        Intent i = new Intent(this,BrowserNewActivity.class);
        Bundle extras = new Bundle();
        extras.putString("TARGET_URL",chargeUrl);
        i.putExtras(extras);
        startActivity(i);
    }
    public void onClickNoNetWork(View v) {
        // The retry button shown in the no-network state reloads the balance.
        requestBalance();
    }

    /**
     * Second half of a flip; it swaps the pages and rotates the container back into view.
     */
    final class SwitchPageRunnable implements Runnable {
        private final int page;

        public SwitchPageRunnable(int page) {
            this.page = page;
        }

        /*
         * All changes to the UI must be done in the application's UI thread.
         * This post a new action to the UI thread' event queue.
         * @see java.lang.Runnable#run()
         */
        @Override
        public void run() {
            final float centerX = pageContainer.getWidth() / 2.0f;
            final float centerY = pageContainer.getHeight() / 2.0f;
            Flip3dAnimation rotation;

            // After a click on page1, page2 is shown with indicator 0 marked current. Otherwise
            // page1 is shown with indicator 1 marked current. Both cases rotate from 90 to 0
            // degrees, so the new page turns in from edge-on.
            if (this.page == 1) {
                page1.setVisibility(View.GONE);
                page2.setVisibility(View.VISIBLE);
                pageIndicators.get(1).setImageResource(R.drawable.mywallet_nocurrent);
                pageIndicators.get(0).setImageResource(R.drawable.mywallet_current);
                page2.requestFocus();
                rotation = new Flip3dAnimation(90.0f, 0.0f, centerX, centerY, 310.0f, false);
            } else {
                page2.setVisibility(View.GONE);
                page1.setVisibility(View.VISIBLE);
                pageIndicators.get(1).setImageResource(R.drawable.mywallet_current);
                pageIndicators.get(0).setImageResource(R.drawable.mywallet_nocurrent);
                page1.requestFocus();
                rotation = new Flip3dAnimation(90.0f, 0.0f, centerX, centerY, 310.0f, false);
            }

            // 300 ms with deceleration, against the 100 ms accelerating first half, so the card
            // turns away quickly and settles slowly.
            rotation.setDuration(300);
            rotation.setFillAfter(true);
            rotation.setInterpolator(new DecelerateInterpolator());

            pageContainer.startAnimation(rotation);
        }
    }

    /**
     * The listener for page animations.
     */
    final class FlipAnimationListener implements Animation.AnimationListener {
        private final int page;
        private FlipAnimationListener(int page) {
            super();
            this.page = page;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Posting defers the swap to the container's UI-thread queue instead of running it
            // inside the animation's end callback.
            pageContainer.post(new SwitchPageRunnable(this.page));
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }



    // 现金账户
    private TextView packageStatusText;       //充值卡套餐及活动
    private ImageView redPointUnpaid;         //待支付红点
    //代金券
    private TextView luckMoneyAmountText;     //代金券张数
    //未支付订单
    private TextView unpaidAmountText;        //未支付订单数量
    //包余额
    private TextView deadlineText;            //过期时间
    private TextView dayText;                 //包剩余天数

    private RelativeLayout cardsLayout;
    /**
     * Voucher count from red_packet_num, shown next to the vouchers and passed to the consumption
     * history.
     */
    private int luckMoneyCount;
    private String memberDeadline;            //会员包过期时间
}
