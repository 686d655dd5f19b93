/*
 * Checks the live-course screens against a stub server: a teacher's course list, the page shown
 * after a purchase, claiming a coupon, and rating a class. Before each test, setUp resets the
 * server's data and signs in the first stub user, so each test starts with nothing claimed or
 * rated. Every screen loads its data asynchronously, so each test waits with await for the views
 * to fill before asserting. The items helper counts only real rows, leaving out header and footer
 * views.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import static com.obtezo.zuoyeshenqi.afanti.activity.LiveClassroomTest.await;
import static com.obtezo.zuoyeshenqi.afanti.activity.LiveClassroomTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtezo.toptutor.R;
import com.obtezo.toptutor.UserTaps;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.pojo.Course;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;
import unnamed.TokenManager;

/** A teacher's live courses, the course page after a purchase, a coupon claimed once, a class rated once. */
@RunWith(RobolectricTestRunner.class)
public class LiveShopTest {

    @Before
    public void setUp() {
        // StubServer.start is called before every test, and reset follows it at once. That makes a
        // coupon claimed or a class rated in one test invisible to the next, which the "claimed
        // once" and "rated once" checks depend on.
        StubServer server = StubServer.start();
        server.reset();
        UserInfo.getInstance().checkInstallId(RuntimeEnvironment.getApplication());
        // The login status is set before the token is saved. Both have to be in place before any
        // activity is built, because every screen below loads user-specific data as it starts.
        LeshangxueApplication.getGlobalContext().setLoginStatus(ObtezoUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S);
        TokenManager.saveToken(server.users().signIn(server.users().byPhone("13800000001")));
    }

    private static int items(ListView list) {
        // A null adapter counts as zero, so await can poll before the list has an adapter.
        // Otherwise headers and footers are subtracted: an adapter of 3 entries with one header
        // and no footer gives 2.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    @Test
    public void teachersCoursesAndCourseAfterPurchase() throws Exception {
        Intent intent = new Intent().putExtra("teacher_id", 9001).putExtra("teacher_name", "刘老师");
        Activity lives = Robolectric.buildActivity(TeacherLivesActivity.class, intent).setup().get();
        ListView list = ((PullToRefreshListView) lives.findViewById(R.id.teacher_lives_lstview)).getRefreshableView();
        // The wait ends at two or more rows, and the next line then demands exactly two, so an
        // extra course would fail rather than hang.
        await(() -> items(list) >= 2);
        assertEquals(2, items(list));
        // Adapter positions include the header views, so the first course sits at position
        // getHeaderViewsCount(), not at 0.
        assertEquals("初二数学 函数专题", ((Course) list.getAdapter().getItem(list.getHeaderViewsCount())).getCourseName());
        assertEquals("初三物理 电学", ((Course) list.getAdapter().getItem(list.getHeaderViewsCount() + 1)).getCourseName());

        // The purchase page receives its course id as a String extra, while the teacher id above
        // is an int. Each must keep the type its activity reads.
        Activity bought = Robolectric.buildActivity(ChargeLiveSuccessfulActivity.class,
                new Intent().putExtra("courseId", "102")).setup().get();
        TextView name = (TextView) bought.findViewById(R.id.course_name);
        // The name view starts out empty and gains text only once the course has loaded, so a
        // non-empty text marks the end of loading.
        await(() -> name.getText().length() > 0);
        assertEquals("初二英语 阅读提升", name.getText().toString());
    }

    private static String couponTitle(Activity activity) {
        ListView list = (ListView) activity.findViewById(R.id.lv_coupon);
        // A ListView wraps its adapter in a HeaderViewListAdapter only once a header or footer has
        // been added. Until the result header is in place, this returns null and await keeps
        // polling.
        if (!(list.getAdapter() instanceof HeaderViewListAdapter)) return null;
        // Position 0 of the wrapped adapter is the header itself, which carries the claim result
        // title.
        View header = list.getAdapter().getView(0, null, list);
        return ((TextView) header.findViewById(R.id.tv_title)).getText().toString();
    }

    @Test
    public void couponIsClaimedOnlyOnce() throws Exception {
        Intent intent = new Intent().putExtra(LiveCouponActivity.EXTRA_COUPON_ID, "20170213");
        Activity first = Robolectric.buildActivity(LiveCouponActivity.class, intent).setup().get();
        await(() -> couponTitle(first) != null);
        assertEquals("领取成功", couponTitle(first));
        ListView list = (ListView) first.findViewById(R.id.lv_coupon);
        // Below the header, a successful claim lists two rows.
        assertEquals(2, items(list));

        // The same intent is reused, so the second screen claims the same coupon id. The server
        // still remembers the first claim within this test and answers with the already-claimed
        // title.
        Activity again = Robolectric.buildActivity(LiveCouponActivity.class, intent).setup().get();
        await(() -> couponTitle(again) != null);
        assertEquals("已经领取过啦", couponTitle(again));

        // A coupon id the server does not know yields the failure title rather than an error or an
        // empty list.
        Activity unknown = Robolectric.buildActivity(LiveCouponActivity.class,
                new Intent().putExtra(LiveCouponActivity.EXTRA_COUPON_ID, "1")).setup().get();
        await(() -> couponTitle(unknown) != null);
        assertEquals("领取失败", couponTitle(unknown));
    }

    @Test
    public void claimedCashCouponShowsItsAmountToTheCent() throws Exception {
        Activity claimed = Robolectric.buildActivity(LiveCouponActivity.class,
                new Intent().putExtra(LiveCouponActivity.EXTRA_COUPON_ID, "20170215")).setup().get();
        await(() -> couponTitle(claimed) != null);
        assertEquals("领取成功", couponTitle(claimed));
        ListView list = (ListView) claimed.findViewById(R.id.lv_coupon);
        View header = list.getAdapter().getView(0, null, list);
        // The amount is shown to two decimals, so a cents value such as 19.99 must come through
        // without rounding.
        assertEquals("19.99", ((TextView) header.findViewById(R.id.tv_price)).getText().toString());
    }

    @Test
    public void ratingIsCheckedSentOnceAndRefusedAgain() throws Exception {
        Intent intent = new Intent().putExtra(LiveEvaluationActivity.EXTRA_CLASS_ID, "1011");
        LiveEvaluationActivity first = Robolectric.buildActivity(LiveEvaluationActivity.class, intent).setup().get();
        ((RatingBar) first.findViewById(R.id.evaluation_teacher_rb_star)).setRating(5);
        ((RatingBar) first.findViewById(R.id.rb_flueny_star)).setRating(4);
        ((RatingBar) first.findViewById(R.id.rb_content_star)).setRating(4);
        EditText comment = (EditText) first.findViewById(R.id.evaluation_teacher_et_content);
        comment.setText("好");
        UserTaps.tap(first.findViewById(R.id.evaluation_teacher_btn_send));
        // A one-character comment is rejected on the device. The toast appears at once, with no
        // waiting.
        assertEquals("请提交5个字以上的评价", toast());
        // The length check happens before any request, so the server's comments endpoint for this
        // class must still be untouched.
        assertFalse(StubServer.get().called("/api/live/v1/classes/1011/comments"));

        comment.setText("老师讲得很清楚");
        UserTaps.tap(first.findViewById(R.id.evaluation_teacher_btn_send));
        // A successful send finishes the activity, so isFinishing marks the server's answer.
        await(() -> first.isFinishing());
        assertEquals("评论成功", toast());

        // A fresh screen for the same class id. The server refuses a second rating, and the
        // failure arrives as a toast after the request, hence the await on the toast text.
        LiveEvaluationActivity again = Robolectric.buildActivity(LiveEvaluationActivity.class, intent).setup().get();
        ((RatingBar) again.findViewById(R.id.evaluation_teacher_rb_star)).setRating(4);
        ((RatingBar) again.findViewById(R.id.rb_flueny_star)).setRating(4);
        ((RatingBar) again.findViewById(R.id.rb_content_star)).setRating(4);
        UserTaps.tap(again.findViewById(R.id.evaluation_teacher_btn_send));
        await(() -> "评论失败".equals(toast()));
        assertEquals("评论失败", toast());
    }
}
