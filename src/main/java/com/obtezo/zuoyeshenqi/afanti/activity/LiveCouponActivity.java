/*
 * Claims a live-course coupon whose id arrives in the COUPON_ID extra. It does this by POSTing to
 * a URL with that id substituted, then shows a result header above a list of recommended courses.
 * Status 0 (claimed) and 3007 (already claimed) parse the data into a LiveCoupon and fill the list
 * through CourseAdapter2. Other statuses show a failure header with the server message. A missing
 * meta, empty data or a network error shows an error image that retries when tapped. In parallel,
 * a runnable re-posted every second counts down the on-sale time of the listed courses, and
 * onDestroy removes it.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.pojo.Course;
import com.obtezo.zuoyeshenqi.afanti.pojo.LiveCoupon;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;

import java.util.List;

import unnamed.ActivityRouter;
import unnamed.ApiResult;
import unnamed.CourseAdapter2;
import unnamed.FormRequest;
import unnamed.JsonHelper;
import unnamed.NetworkManager;
import unnamed.ResponseDecoder;
import unnamed.VolleyCallbacks;

/**
 * 直播优惠券领取界面
 */
public class LiveCouponActivity extends BackActionBarActivity {
    private static final String TAG = "LiveCouponActivity";

    private ListView couponList; // 课程列表
    private ImageView networkErrorView; // 网络错误视图
    private LiveCoupon coupon;// 优惠卷
    /**
     * Read by both bindResult() and buildHeader() to choose the success or failure layout, so it
     * must be set before either runs.
     */
    private ApiResult couponResponse;
    private String couponId;// 优惠卷ID

    /**
     * Created when the activity is constructed on the main thread, so runnables posted to it run
     * there and can update the list.
     */
    Handler handler = new Handler();// 用于倒计时的handler

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarAsBack("领取优惠券");
        couponId = getIntent().getStringExtra(EXTRA_COUPON_ID);
        couponList = (ListView) findViewById(R.id.lv_coupon);
        networkErrorView = (ImageView) findViewById(R.id.iv_network_error);
        networkErrorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestCoupon();
            }
        });
        // The countdown starts before any response arrives. The runnable tolerates this by
        // skipping while couponAdapter is still null.
        requestCoupon();
        startCountdown();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_live_coupon;
    }

    private void requestCoupon() {
        // The error image is hidden before each attempt, so a tap-to-retry starts from a clean
        // state.
        networkErrorView.setVisibility(View.GONE);
        showProgressDialog("领取中...");
        StringBuilder couponUrl = new StringBuilder(ObtezoUtils.BASE_URL
                + "/api/live/v2/opcoupons/{opcoupon_id}/coupons".replace("{opcoupon_id}", couponId));
        FormRequest request = new FormRequest.Builder().setUrl(couponUrl.toString()).setMethod(Request.Method.POST)
                .addCommonParams()
                .setListeners(new VolleyCallbacks.ResponseListener<String>() {
                    @Override
                    public void onResponse(String response) {
                        dismissProgress();
                        couponResponse = ResponseDecoder.parseMeta(response);
                        if (null == couponResponse) {
                            networkErrorView.setVisibility(View.VISIBLE);
                            return;
                        }
                        // Failure statuses go straight to bindResult(). Its failure branches never
                        // read coupon, so coupon may still be null here.
                        if (couponResponse.getStatus() != 0 &&
                                couponResponse.getStatus() != 3007) {// 领取失败时也显示结果
                            bindResult();
                            return;
                        }
                        // Only the 0 and 3007 paths need the data payload. An empty payload is
                        // treated like a network failure.
                        String data = ResponseDecoder.getData(response);
                        if (TextUtils.isEmpty(data)) {
                            networkErrorView.setVisibility(View.VISIBLE);
                            return;
                        }
                        // Set before bindResult(), because both the header and the adapter read it
                        // on the success path.
                        coupon = JsonHelper.fromJson(data, LiveCoupon.class);

                        bindResult();
                    }
                })
                .setErrorListener(new VolleyCallbacks.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismissProgress();
                        networkErrorView.setVisibility(View.VISIBLE);
                    }
                })
                .build();
        NetworkManager.getInstance().addRequest(request);
    }

    /**
     * The header is added before an adapter is set, which older ListView versions require. On
     * failure, an empty ArrayAdapter gives the list an adapter so that the header alone is
     * displayed.
     */
    private void bindResult() {
        buildHeader();
        if (couponResponse.getStatus() == 0 || couponResponse.getStatus() == 3007) {
            couponAdapter = new CourseAdapter2(this, coupon.getRecommendCourses());
            couponList.setAdapter(couponAdapter);
        } else {
            couponList.setAdapter(new ArrayAdapter<Course>(this,
                    R.layout.list_cell_live_coupon_header));
        }
    }

    private void buildHeader() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View header = inflater.inflate(
                R.layout.list_cell_live_coupon_header, null);

        ImageView icon = (ImageView) header.findViewById(R.id.iv_icon);
        TextView title = (TextView) header.findViewById(R.id.tv_title);
        TextView message = (TextView) header.findViewById(R.id.tv_message);
        LinearLayout priceLayout = (LinearLayout) header.findViewById(R.id.ll_price);
        TextView price = (TextView) header.findViewById(R.id.tv_price);
        TextView instruction = (TextView) header.findViewById(R.id.tv_instruction);
        TextView date = (TextView) header.findViewById(R.id.tv_date);
        LinearLayout llHeader = (LinearLayout) header.findViewById(R.id.ll_header);
        ImageView priceIcon = (ImageView) header.findViewById(R.id.iv_price_icon);

        header.findViewById(R.id.to_live_main).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LiveCouponActivity.this, MainActivity.class);
                // CLEAR_TOP brings an existing MainActivity forward and removes activities above
                // it. The extra names the tab to open, and this screen then finishes.
                intent.putExtra("TARGET_TAB", ActivityRouter.getTabName(40)).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });

        if (couponResponse.getStatus() == 0 || couponResponse.getStatus() == 3007) {// 优惠券领取成功或已经领取过
            icon.setImageResource(R.drawable.ic_live_success);
            if (couponResponse.getStatus() == 0) {
                title.setText("领取成功");
                message.setVisibility(View.GONE);
                switch (coupon.getType()) {
                    case 1:
                        // The amount is parsed as a double, truncated to an int and divided by
                        // 100. For example, "1999" or "1999.7" both become 19.99.
                        double money = (double) ((int) Double.parseDouble(coupon.getShowAccount())) / 100;
                        price.setText(money + "");
                        break;
                    case 2: // 折扣券
                        priceIcon.setVisibility(View.GONE);
                        // The integer part is the value divided by 10. One decimal digit is taken
                        // from the tens digit of the value mod 100 and dropped when it is zero.
                        // For example, "100" gives "10折". The currency icon is hidden for this
                        // type.
                        int decimalDigits = (Integer.parseInt(coupon.getShowAccount())%100)/ 10;
                        price.setText(Integer.parseInt(coupon.getShowAccount()) / 10
                                + (decimalDigits > 0 ? "." + decimalDigits : "") + "折");
                        break;
                    case 3:
                        // Type 3 shows the raw string. Type 4 is formatted like type 1. Any other
                        // type leaves the price text from the layout.
                        price.setText(coupon.getShowAccount());
                        break;
                    case 4:
                        price.setText((double) ((int) Double.parseDouble(coupon.getShowAccount())) / 100 + "");
                        break;
                }
                instruction.setText(coupon.getInstruction());
                date.setText("有效期至"+coupon.getDeadline());
            } else {// 已领取过
                title.setText("已经领取过啦");
                message.setText("只能领取一次，不要太贪心哦");
                priceLayout.setVisibility(View.GONE);
            }
            // The recommended-courses heading is shown only when the coupon has at least one
            // recommended course.
            if (coupon.getRecommendCourses() != null &&
                    coupon.getRecommendCourses().size() > 0) {
                llHeader.setVisibility(View.VISIBLE);
            } else {
                llHeader.setVisibility(View.GONE);
            }
        } else {// 优惠券领取不成功
            llHeader.setVisibility(View.GONE);
            priceLayout.setVisibility(View.GONE);
            icon.setImageResource(R.drawable.ic_live_failed);
            title.setText("领取失败");
            message.setText(couponResponse.getMessage());
        }
        // A new header is inflated and added on each call.
        couponList.addHeaderView(header);
    }

    /** 开始倒计时 */
    private void startCountdown() {
        // Only the first run happens on this new thread. That run posts the runnable to handler,
        // so every later run happens on the handler's thread once per second.
        new Thread(countdownRunnable).start();
    }

    /**
     * 倒计时并控制课程状态<br> 每一秒倒计时一次，并更新每个Course实体里的onsaleTimeLeft字段；然后控制课程的文字提示和列表的样式
     */
    private Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Re-posting comes before the body, so the one-second tick keeps going even when
                // the body throws and the catch below swallows the exception.
                handler.postDelayed(this, 1000);
                if (couponAdapter != null) {
                    List<Course> courses = couponAdapter.getCourses();
                    if (courses != null && courses.size() > 0) {
                        boolean needRefresh = false;
                        for (Course course : courses) {
                            // Only courses flagged on sale are decremented. When the time reaches
                            // zero or below, the flag is cleared and the course stops counting.
                            // For example, 1 second left becomes 0 and the course leaves sale.
                            if (course.getIsOnsale() == 1) {
                                course.getOnsaleInfo().setOnsaleTimeLeft(
                                        course.getOnsaleInfo().getOnsaleTimeLeft() - 1);
                                if (course.getOnsaleInfo().getOnsaleTimeLeft() <= 0) {
                                    course.setIsOnsale(0);
                                }
                                needRefresh = true;
                            }
                        }
                        // The list is redrawn only when at least one course changed this tick.
                        if (needRefresh) {
                            couponAdapter.notifyDataSetChanged();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Stays null until a 0 or 3007 response is bound, which the countdown checks before touching
     * courses.
     */
    CourseAdapter2 couponAdapter;

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Removing the pending callback ends the self-re-posting chain, so ticks stop after
            // the activity is destroyed.
            handler.removeCallbacks(countdownRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final static String EXTRA_COUPON_ID = "COUPON_ID";

    /**
     * Starts this screen with the coupon id that requestCoupon() substitutes into the request URL.
     */
    public static void start(Context context, String couponId) {
        Intent intent = new Intent(context, LiveCouponActivity.class);
        intent.putExtra(EXTRA_COUPON_ID, couponId);
        context.startActivity(intent);
    }
}
