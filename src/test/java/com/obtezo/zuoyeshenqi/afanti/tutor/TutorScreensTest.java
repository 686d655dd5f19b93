/*
 * Robolectric tests that drive the tutoring screens against a local stub server. Each test starts
 * and resets the server, then signs in a seeded user and stores its token before any activity is
 * built. Screens are built from intents: either fresh ones, or the intent the previous screen
 * started, read with getNextStartedActivity, so navigation is checked through the started class
 * and its extras. Loads finish asynchronously, so every check first polls with waitFor until the
 * adapter or view holds the expected data. Tests that change process-wide state (the grade, the
 * whiteboard flag) restore it in a finally block, because the singletons outlive the test.
 */
package com.obtezo.zuoyeshenqi.afanti.tutor;

import static com.obtezo.zuoyeshenqi.afanti.tutor.FindTutorTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtezo.toptutor.R;
import com.obtezo.toptutor.UserTaps;
import com.obtezo.zuoyeshenqi.afanti.activity.TeacherCommentActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.TeacherInfoActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.TeacherLivesActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.TeachersDiscoveryActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.TutorShipActivity;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.basicclass.WhiteBoardExtraData;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;
import stubserver.User;
import unnamed.PreferenceStore;
import unnamed.TokenManager;

/** The tutor screens opened from the tutoring tab: discovery, the tutoring tabs, a teacher's page and its comments. */
@RunWith(RobolectricTestRunner.class)
public class TutorScreensTest {

    /**
     * Set afresh in setUp for every test; user is the signed-in student that the server-side
     * assertions inspect.
     */
    private StubServer server;
    private User user;

    @Before
    public void setUp() {
        // Reset right after start, so sessions, follows and reminders left by an earlier test in
        // the same process do not leak into this one.
        server = StubServer.start();
        server.reset();
        // The install id is checked before sign-in, so the client identity exists before the token
        // is stored.
        UserInfo.getInstance().checkInstallId(RuntimeEnvironment.getApplication());
        user = server.users().byPhone("13800000001");
        // The token is saved before onLoginSuccess, so the login hook runs with the signed-in
        // user's token already in place.
        TokenManager.saveToken(server.users().signIn(user));
        LeshangxueApplication.getGlobalContext().onLoginSuccess();
    }

    @SuppressWarnings("unchecked")
    private static java.util.Map<String, Object> zhang() {
        // Returns the first entry of the "teachers" list in the teachers.json fixture as a raw map
        // for the session helpers. The unchecked casts throw ClassCastException or
        // IndexOutOfBoundsException if the fixture changes shape.
        return (java.util.Map<String, Object>) ((java.util.List<Object>) stubserver.Data.object("teachers.json").get("teachers")).get(0);
    }

    private static String text(View row, int id) {
        // Throws ClassCastException if the id is not a TextView, and NullPointerException if the
        // row has no such view.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void discoveryListsFinishedSessionsAndOpensTheTeacher() throws Exception {
        // 小明 had a session with 张老师 and commented it: it leads the list, before the seed ones
        stubserver.Sessions.Record held = server.sessions().open(user, zhang(), null);
        // The comment is set before the session ends, so the ended record already carries it when
        // the discovery list is built from finished sessions.
        held.studentComment = "因式分解终于会了";
        server.sessions().end(held.id);
        // setup() runs create, start and resume, which is what starts the list's first load.
        TeachersDiscoveryActivity activity = Robolectric.buildActivity(TeachersDiscoveryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TeachersDiscoveryActivity.class)).setup().get();
        // The pull-to-refresh wrapper adds header views, so the inner ListView's adapter is a
        // HeaderViewListAdapter and its count includes them.
        final ListView list = ((PullToRefreshListView) activity.findViewById(R.id.teachers_main_lv)).getRefreshableView();
        // The count here still includes headers, so the wait only shows that loading has begun
        // filling the list; the exact data count is checked on the unwrapped adapter.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // Four data rows: the one new finished session plus the three seeded ones, with headers
        // excluded by the unwrapped adapter.
        assertEquals(4, rows.getCount());
        // A null convertView makes the adapter inflate a fresh row, so the checks do not depend on
        // which rows are laid out on screen.
        View first = rows.getView(0, null, list);
        assertEquals("小明", text(first, R.id.discovery_student_name));
        assertEquals("因式分解终于会了", text(first, R.id.discovery_playback_desc));
        assertEquals("张老师", text(first, R.id.discovery_teachers_name));
        // Index 3 is the last of the four rows.
        assertEquals("物理", text(rows.getView(3, null, list), R.id.discovery_teachers_subject));
        // 李老师 is busy: not bookable
        assertFalse(rows.getView(3, null, list).findViewById(R.id.discovery_btn_traing).isEnabled());

        // the filter: 物理 only
        activity.findViewById(R.id.act_teachers_label_tv_filter).performClick();
        // The click above opened the filter popup, so the latest popup window is that popup.
        android.widget.GridView subjects = (android.widget.GridView) shadowOf(RuntimeEnvironment.getApplication())
                .getLatestPopupWindow().getContentView().findViewById(R.id.pop_filter_gv_subject);
        // The main looper is idled so the grid lays out its cells; before that getChildCount can
        // be 0 and the loop below would tap nothing.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Only laid-out children are searched; each cell whose label matches the subject gets a
        // tap.
        for (int i = 0; i < subjects.getChildCount(); i++) {
            View item = subjects.getChildAt(i);
            if ("物理".equals(text(item, R.id.item_teachers_filter_tv))) com.obtezo.toptutor.UserTaps.tap(item.findViewById(R.id.item_teachers_filter_tv));
        }
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.pop_filter_btn_ok).performClick();
        // The wait is on the filtered count of exactly one row, not just a non-null adapter,
        // because the adapter already exists from the first load.
        waitFor(() -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 1);
        assertEquals("小丽", text(((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(0, null, list), R.id.discovery_student_name));

        // This row view was inflated before the filter, but its click listener still opens the
        // teacher it was bound to.
        first.findViewById(R.id.discover_teacher_layout).performClick();
        // getNextStartedActivity consumes the intent, so a later call would return null.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TeacherInfoActivity.class.getName(), next.getComponent().getClassName());
        // getIntExtra defaults to 0, so a missing "user_id" extra fails here rather than passing
        // silently.
        assertEquals(200001, next.getIntExtra("user_id", 0));
    }

    @Test
    public void discoveryWithNoSessionForTheGradeStopsLoadingAndOffersARetry() throws Exception {
        // no teacher of the sessions teaches 小学, so the list comes back empty
        String grade = UserInfo.getInstance().getGrade();
        // The grade is saved first because UserInfo is a singleton shared by later tests; finally
        // puts it back even when an assertion fails.
        UserInfo.getInstance().setGrade("小学");
        try {
            TeachersDiscoveryActivity activity = Robolectric.buildActivity(TeachersDiscoveryActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), TeachersDiscoveryActivity.class)).setup().get();
            final View loading = activity.findViewById(R.id.loading_imgView);
            // Both conditions are needed: the loading view is also hidden before the request
            // starts, so the test waits until the server has actually seen the discovery call.
            waitFor(() -> server.called("/white_board/teachers/discovery_list/") && loading.getVisibility() != View.VISIBLE);
            assertEquals(View.GONE, loading.getVisibility());
            // An empty result leaves the no_network view shown as the retry offer.
            assertTrue(UserTaps.shown(activity.getWindow().getDecorView(), R.id.no_network) != null);
        } finally {
            UserInfo.getInstance().setGrade(grade);
        }
    }

    /** The tutoring page for a 高一 数学 question. */
    private static TutorShipActivity tutorShipForHighSchoolMath() {
        // In this helper the image-url field carries the grade and the extra-info field carries
        // the subject. The activity reads them back from the "wbExtraData" extra.
        WhiteBoardExtraData extra = new WhiteBoardExtraData();
        extra.setImageUrl("高一");
        extra.setExtraInfo("数学");
        return Robolectric.buildActivity(TutorShipActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TutorShipActivity.class).putExtra("wbExtraData", extra)).setup().get();
    }

    @Test
    public void tutorShipRecommendsTheSubjectsTeachersAndListsTheFollowedOnes() throws Exception {
        // Follows are stored in the user's extra map under "follows:<teacher id>", set before the
        // activity is built so its first load already sees them.
        user.extra.put("follows:200001", Boolean.TRUE);
        user.extra.put("follows:200005", Boolean.TRUE);
        TutorShipActivity activity = tutorShipForHighSchoolMath();
        // The name view can be null until the header is inflated, and empty until the
        // recommendation arrives, so both are polled.
        waitFor(() -> activity.findViewById(R.id.tutor_ship_name) != null
                && ((TextView) activity.findViewById(R.id.tutor_ship_name)).getText().length() > 0);
        assertEquals("陈老师", ((TextView) activity.findViewById(R.id.tutor_ship_name)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tutor_ship_viewpager_tab).getVisibility());

        // 我的老师: the followed teachers of 高中 数学 (张老师 teaches 初中)
        final ListView mine = ((PullToRefreshListView) activity.findViewById(R.id.teachers_sub_lv)).getRefreshableView();
        // More items than header views means at least one data row has arrived.
        waitFor(() -> mine.getAdapter() != null && mine.getAdapter().getCount() > mine.getHeaderViewsCount());
        ListAdapter rows = ((HeaderViewListAdapter) mine.getAdapter()).getWrappedAdapter();
        // Only one of the two followed teachers teaches the senior-school grade band, so one row
        // remains.
        assertEquals(1, rows.getCount());
        assertEquals("陈老师", text(rows.getView(0, null, mine), R.id.item_teachers_tv_name));
    }


    @Test
    public void myTeachersFollowTheFilterAfterAPullUpForMore() throws Exception {
        user.extra.put("follows:200005", Boolean.TRUE);
        user.extra.put("follows:200002", Boolean.TRUE);
        TutorShipActivity activity = tutorShipForHighSchoolMath();
        final PullToRefreshListView pull = (PullToRefreshListView) activity.findViewById(R.id.teachers_sub_lv);
        final ListView mine = pull.getRefreshableView();
        waitFor(() -> mine.getAdapter() != null && mine.getAdapter().getCount() > mine.getHeaderViewsCount());
        assertEquals("陈老师", text(((HeaderViewListAdapter) mine.getAdapter()).getWrappedAdapter().getView(0, null, mine), R.id.item_teachers_tv_name));

        // a pull up for more finds no more, then the filter picks 物理: 李老师 of 高中 物理 replaces 陈老师
        pull.setRefreshing(com.handmark.pulltorefresh.library.PullToRefreshBase.Mode.PULL_FROM_END);
        // The filter is opened only after the load-more round has finished, so the reload the
        // assertions see is the filter's and not the pull-up's.
        waitFor(() -> !pull.isRefreshing());
        UserTaps.tap(activity.findViewById(R.id.act_teachers_label_tv_filter));
        View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        android.widget.GridView subjects = (android.widget.GridView) pop.findViewById(R.id.pop_filter_gv_subject);
        for (int i = 0; i < subjects.getChildCount(); i++) {
            if ("物理".equals(text(subjects.getChildAt(i), R.id.item_teachers_filter_tv))) {
                UserTaps.tap(subjects.getChildAt(i).findViewById(R.id.item_teachers_filter_tv));
            }
        }
        UserTaps.tap(pop.findViewById(R.id.pop_filter_btn_ok));
        // The wrapped adapter is captured once; the wait below relies on the same adapter instance
        // being refilled after the filter.
        final ListAdapter rows = ((HeaderViewListAdapter) mine.getAdapter()).getWrappedAdapter();
        // The wait is on the first row's name, because the count is already 1 while the old row is
        // still shown.
        waitFor(() -> rows.getCount() > 0 && "李老师".equals(text(rows.getView(0, null, mine), R.id.item_teachers_tv_name)));
        // After the switch to physics, exactly one followed teacher matches.
        assertEquals(1, rows.getCount());
        assertEquals("李老师", text(rows.getView(0, null, mine), R.id.item_teachers_tv_name));
    }

    @Test
    public void tutoringFromAnUnansweredQuestionAndItsFilterPickTheTeacher() throws Exception {
        // 小红 opens her unanswered 八年级 物理 question from the square, with tutoring switched on
        User red = server.users().byPhone("13800000002");
        // The session switches to the second seeded student, whose token replaces the one set in
        // setUp.
        TokenManager.saveToken(server.users().signIn(red));
        // The client-side profile is reloaded from that student's JSON, so the grade and id the
        // screens use match the new token.
        UserInfo.getInstance().initWithJSONObject(new org.json.JSONObject(stubserver.Json.write(red.toJson())));
        // The static whiteboard flag is saved before it is forced on, and it is restored in the
        // finally block at the end.
        boolean supported = unnamed.AppStartupManager.whiteboardSupported;
        unnamed.AppStartupManager.whiteboardSupported = true;
        // The preference that shows the whiteboard entry is switched on, so the question detail
        // offers tutoring.
        unnamed.AppPreferences.getInstance().putBoolean(com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils.KEY_SHOW_WHITEBOARD, true).applyChanges();
        try {
            com.obtezo.zuoyeshenqi.afanti.activity.QuestionSquareActivity square = Robolectric
                    .buildActivity(com.obtezo.zuoyeshenqi.afanti.activity.QuestionSquareActivity.class).setup().get();
            org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(250));
            final ListView posts = ((PullToRefreshListView) square.findViewById(R.id.lvQuestionSquare)).getRefreshableView();
            // A one-element array lets the lambda record the found index, because a lambda cannot
            // assign a local variable.
            final int[] row = {-1};
            waitFor(() -> {
                // The adapter is rechecked on every pass because it can still be null while the
                // square loads; the last matching row wins.
                for (int i = 0; posts.getAdapter() != null && i < posts.getAdapter().getCount(); i++) {
                    Object item = posts.getAdapter().getItem(i);
                    if (item instanceof com.obtezo.zuoyeshenqi.afanti.basicclass.Post
                            && "匀速直线运动的速度怎么求".equals(((com.obtezo.zuoyeshenqi.afanti.basicclass.Post) item).getQuestionInformation())) row[0] = i;
                }
                return row[0] >= 0;
            });
            // A click on the row's background starts the question detail, whose intent is used to
            // build the next activity.
            posts.getAdapter().getView(row[0], null, posts).findViewById(R.id.llBackground).performClick();
            com.obtezo.zuoyeshenqi.afanti.activity.QuestionDetailActivity detail = Robolectric.buildActivity(
                    com.obtezo.zuoyeshenqi.afanti.activity.QuestionDetailActivity.class, shadowOf(square).getNextStartedActivity()).setup().get();
            // scrolled down past the question's photo
            final ListView rows = ((PullToRefreshListView) detail.findViewById(R.id.lvQuestionDetail)).getRefreshableView();
            // The list is scrolled to its end on every poll, because rows keep arriving, and the
            // tutoring entry is only shown once it is scrolled into view.
            waitFor(() -> {
                rows.setSelection(rows.getCount() - 1);
                return UserTaps.shown(detail.getWindow().getDecorView(), R.id.ll11TutorEnterEmpty) != null;
            });
            // The tap starts TutorShipActivity, which is checked through the intent captured next.
            com.obtezo.toptutor.UserTaps.tap(UserTaps.shown(detail.getWindow().getDecorView(), R.id.ll11TutorEnterEmpty));
            Intent tutoring = shadowOf(detail).getNextStartedActivity();
            assertEquals(TutorShipActivity.class.getName(), tutoring.getComponent().getClassName());

            // 辅导 recommends the 初中 物理 teacher; the filter keeps 物理, then picks 数学 instead
            TutorShipActivity activity = Robolectric.buildActivity(TutorShipActivity.class, tutoring).setup().get();
            // The name view is waited for first, so the cast below does not get null.
            waitFor(() -> activity.findViewById(R.id.tutor_ship_name) != null);
            final TextView name = (TextView) activity.findViewById(R.id.tutor_ship_name);
            waitFor(() -> "李老师".equals(name.getText().toString()));
            assertEquals("李老师", name.getText().toString());
            // Each pair gives the subject to pick and the teacher expected after it. Picking
            // physics again must keep the current teacher; picking math must switch to the other
            // one.
            for (String[] pick : new String[][]{{"物理", "李老师"}, {"数学", "张老师"}}) {
                com.obtezo.toptutor.UserTaps.tap(activity.findViewById(R.id.act_teachers_label_tv_filter));
                View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
                android.widget.GridView subjects = (android.widget.GridView) pop.findViewById(R.id.pop_filter_gv_subject);
                for (int i = 0; i < subjects.getChildCount(); i++) {
                    if (pick[0].equals(text(subjects.getChildAt(i), R.id.item_teachers_filter_tv))) {
                        com.obtezo.toptutor.UserTaps.tap(subjects.getChildAt(i).findViewById(R.id.item_teachers_filter_tv));
                    }
                }
                com.obtezo.toptutor.UserTaps.tap(pop.findViewById(R.id.pop_filter_btn_ok));
                waitFor(() -> pick[1].equals(name.getText().toString()));
                // The filter label is the grade band, the subject and a trailing space, for
                // example "初中 物理 ".
                assertEquals("初中 " + pick[0] + " ", ((TextView) activity.findViewById(R.id.act_teachers_label_tv_filter)).getText().toString());
                assertEquals(pick[1], name.getText().toString());
            }

            // the recommended teacher's card opens the teacher's page
            com.obtezo.toptutor.UserTaps.tap(activity.findViewById(R.id.header_recom_layout));
            // After the loop the recommendation is the math teacher, so the card opens that
            // teacher's page.
            Intent page = shadowOf(activity).getNextStartedActivity();
            assertEquals(TeacherInfoActivity.class.getName(), page.getComponent().getClassName());
            // After the math pick, the recommended card carries teacher id 200001 in "user_id".
            assertEquals(200001, page.getIntExtra("user_id", 0));
        } finally {
            // Restores the static flag even when an assertion fails; later tests share it.
            unnamed.AppStartupManager.whiteboardSupported = supported;
        }
    }

    @Test
    public void teacherPageShowsProfileAndTogglesTheOnlineReminder() throws Exception {
        // The online-reminder switch is stored before the page is built, because the page reads it
        // while setting up.
        PreferenceStore.getInstance().putInt("show_online_remind", 1).applyChanges();
        // 王老师 is offline: no booking, the reminder is offered
        TeacherInfoActivity activity = Robolectric.buildActivity(TeacherInfoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TeacherInfoActivity.class).putExtra("user_id", 200003)).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.lvWhiteBoardTeacherInfo);
        waitFor(() -> list.getAdapter() != null);
        // The first item of the page's list is the profile header, which holds the teacher's name.
        assertEquals("王老师", text(list.getAdapter().getView(0, null, list), R.id.tvTeacherInfoName));
        assertEquals("1", ((TextView) activity.findViewById(R.id.tvWBTeacherPriceValue)).getText().toString());
        Button submit = (Button) activity.findViewById(R.id.btnWBTeacherSubmit);
        assertEquals("离线", submit.getText().toString());
        // An offline teacher's submit button shows the offline label and is disabled, so no
        // booking can start.
        assertFalse(submit.isEnabled());

        // The reminder is kept per user on the server under "remind:<teacher id>"; each tap adds
        // or removes that key.
        final View remind = activity.findViewById(R.id.btnRemind);
        assertFalse(remind.isSelected());
        UserTaps.tap(remind);
        waitFor(() -> remind.isSelected());
        assertTrue(user.extra.containsKey("remind:200003"));
        UserTaps.tap(remind);
        // The second wait also needs isEnabled, so the key check runs only once the request has
        // finished and the button accepts taps again.
        waitFor(() -> !remind.isSelected() && remind.isEnabled());
        assertFalse(user.extra.containsKey("remind:200003"));

        // an unknown teacher: the retry button, no body
        TeacherInfoActivity unknown = Robolectric.buildActivity(TeacherInfoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TeacherInfoActivity.class).putExtra("user_id", 1)).setup().get();
        // An unknown id such as 1 ends on the retry notice with the body hidden.
        waitFor(() -> unknown.findViewById(R.id.imbTeacherInfoNotify).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, unknown.findViewById(R.id.teacher_info_body).getVisibility());
    }

    /** A held session of the student's with 张老师, commented with that many stars. */
    private void commented(User student, int stars, String comment, long at) {
        // Opens and then ends a session with the first fixture teacher, and only afterwards marks
        // the record commented and sets its stars, text and time directly on it.
        stubserver.Sessions.Record r = server.sessions().open(student, zhang(), null);
        server.sessions().end(r.id);
        r.commented = true;
        r.studentStars = stars;
        r.studentComment = comment;
        r.commentTime = at;
    }

    @Test
    public void teacherPagesShowCommentsOrCoursesByWhatTheTeacherGives() throws Exception {
        // The second comment gets the later time, so it sorts first. Five stars counts as good and
        // two stars as bad, as the tab counts below show.
        commented(user, 5, "讲得很清楚", 1500000000L);
        commented(server.users().byPhone("13800000002"), 2, "有点快", 1500000100L);
        // 张老师 gives 1-to-1 sessions: tutoring count and comments, no live courses
        TeacherInfoActivity page = Robolectric.buildActivity(TeacherInfoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TeacherInfoActivity.class).putExtra("user_id", 200001)).setup().get();
        final ListView info = (ListView) page.findViewById(R.id.lvWhiteBoardTeacherInfo);
        // getChildCount above 0 needs a layout pass, so getChildAt(0) returns the real header and
        // not null.
        waitFor(() -> info.getAdapter() != null && info.getChildCount() > 0);
        View head = info.getChildAt(0);
        assertEquals(View.VISIBLE, head.findViewById(R.id.llTeacherInfoTutorBar).getVisibility());
        assertEquals(View.GONE, head.findViewById(R.id.teacher_info_lives_layout).getVisibility());
        UserTaps.tap(head.findViewById(R.id.llTeacherInfoCommentBar));
        Intent next = shadowOf(page).getNextStartedActivity();
        // The comment screen takes the teacher under "TeacherId", not "user_id".
        assertEquals(200001, next.getIntExtra("TeacherId", 0));

        // the comments, newest first, counted by kind in the tabs
        final TeacherCommentActivity comments = Robolectric.buildActivity(TeacherCommentActivity.class, next).setup().get();
        final TabLayout tabs = (TabLayout) comments.findViewById(R.id.teacher_comment_tabs);
        // The tab titles are filled in once the counts arrive, so the wait is on the "all" tab's
        // text.
        waitFor(() -> "全部(2)".equals(String.valueOf(tabs.getTabAt(0).getText())));
        assertEquals("好评(1)", String.valueOf(tabs.getTabAt(1).getText()));
        assertEquals("中评(0)", String.valueOf(tabs.getTabAt(2).getText()));
        assertEquals("差评(1)", String.valueOf(tabs.getTabAt(3).getText()));
        // Fragment 0 is the list for the "all" tab.
        final ListView all = ((PullToRefreshListView) comments.getSupportFragmentManager().getFragments().get(0)
                .getView().findViewById(R.id.lvFragmentTeacherComments)).getRefreshableView();
        // Header and footer views are subtracted, so exactly two comment rows are required.
        waitFor(() -> all.getAdapter() != null && all.getAdapter().getCount() - all.getHeaderViewsCount() - all.getFooterViewsCount() == 2);
        // The first data row sits at the index equal to the header count.
        View newest = all.getAdapter().getView(all.getHeaderViewsCount(), null, all);
        assertEquals("小红", text(newest, R.id.tvTeacherCommentUserName));
        assertEquals("讲得很清楚", text(all.getAdapter().getView(all.getHeaderViewsCount() + 1, null, all), R.id.tvTeacherCommentContent));

        // 王老师 (9001) gives live courses only: the courses entry, no tutoring or booking
        TeacherInfoActivity live = Robolectric.buildActivity(TeacherInfoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TeacherInfoActivity.class).putExtra("user_id", 9001)).setup().get();
        final ListView liveInfo = (ListView) live.findViewById(R.id.lvWhiteBoardTeacherInfo);
        waitFor(() -> liveInfo.getAdapter() != null && liveInfo.getChildCount() > 0);
        View liveHead = liveInfo.getChildAt(0);
        // Teacher 9001 has two live courses, so the header shows the course count and hides the
        // tutoring bar.
        assertEquals("2个课程", text(liveHead, R.id.teacher_info_lives_num));
        assertEquals(View.GONE, liveHead.findViewById(R.id.llTeacherInfoTutorBar).getVisibility());
        // The charge-and-submit bar is hidden as well, so a live-only teacher cannot be booked.
        assertEquals(View.GONE, live.findViewById(R.id.llChargeAndSubmit).getVisibility());
        UserTaps.tap(liveHead.findViewById(R.id.teacher_info_lives_layout));
        Intent lives = shadowOf(live).getNextStartedActivity();
        assertEquals(TeacherLivesActivity.class.getName(), lives.getComponent().getClassName());
        // The courses screen takes the id under "teacher_id", a third key name for the same
        // teacher id.
        assertEquals(9001, lives.getIntExtra("teacher_id", 0));
    }
}
