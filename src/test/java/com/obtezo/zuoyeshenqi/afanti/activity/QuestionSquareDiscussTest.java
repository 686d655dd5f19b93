package com.obtezo.zuoyeshenqi.afanti.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtezo.toptutor.R;
import com.obtezo.toptutor.UserTaps;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Post;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.Json;
import stubserver.StubServer;
import stubserver.User;
import unnamed.NetworkManager2;
import unnamed.ResponseListener;
import unnamed.TokenManager;

/**
 * The square: another user finds a new question there and answers it on its discussion board; the
 * asker opens his question from the square, finds the answer under it, asks a follow-up in its
 * thread and adopts the answer, which pays the answerer the reward and tells him so. The answer is
 * listed among the answerer's own answers.
 */
@RunWith(RobolectricTestRunner.class)
public class QuestionSquareDiscussTest {

    private StubServer server;
    private User asker;
    private User answerer;

    @Before
    public void setUp() {
        server = StubServer.start();
        server.reset();
        asker = server.users().byPhone("13800000001");
        asker.coins = 20;
        answerer = server.users().byPhone("13800000002");
        UserInfo.getInstance().checkInstallId(RuntimeEnvironment.getApplication());
        LeshangxueApplication.getGlobalContext().setLoginStatus(ObtezoUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S);
    }

    private void signIn(User u) throws Exception {
        TokenManager.saveToken(server.users().signIn(u));
        UserInfo.getInstance().initWithJSONObject(new JSONObject(Json.write(u.toJson())));
        unnamed.AppBootstrap.initDatabase(RuntimeEnvironment.getApplication()); // as a login does
    }

    private static void await(Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.call() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static ListView list(android.app.Activity a, int id) {
        return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
    }

    /** The square as it lists the posts, once the one with this title is in it. */
    private static QuestionSquareActivity squareWith(String title) throws Exception {
        final QuestionSquareActivity square = Robolectric.buildActivity(QuestionSquareActivity.class).setup().get();
        // the square fills its list 200 ms after it is built (without running its looping animations)
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(250));
        await(() -> rowOf(list(square, R.id.lvQuestionSquare).getAdapter(), title) >= 0);
        return square;
    }

    /** Opens the post with this title from the square: the screen the square starts. */
    private static Intent open(QuestionSquareActivity square, String title) {
        ListView rows = list(square, R.id.lvQuestionSquare);
        int row = rowOf(rows.getAdapter(), title);
        assertTrue(row >= 0);
        UserTaps.tap(UserTaps.shownRow(rows, row).findViewById(R.id.llBackground));
        return shadowOf(square).getNextStartedActivity();
    }

    /** The row at this position as the list shows it, scrolled into view. */

    /** The first row of the list showing this text, or null. */
    private static View rowShowing(ListView list, String text) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (v != null && MessageJobsTest.texts(v).contains(text)) return v;
        }
        return null;
    }


    /** The row of the adapter whose item is the post with this title, or -1. */
    private static int rowOf(ListAdapter adapter, String title) {
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Post && title.equals(((Post) item).getQuestionInformation())) return i;
        }
        return -1;
    }

    @Test
    public void answerOnTheBoardThenTheAskerAdoptsIt() throws Exception {
        signIn(asker);
        Map<String, String> form = new HashMap<>();
        form.put("title", "三角形内角和是多少");
        form.put("grade", "七年级");
        form.put("subject", "数学");
        form.put("reward", "5");
        form.put("target", "1"); // a question (2 would be a 开小差 share)
        final String[] posted = new String[1];
        java.io.File photo = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(),
                System.currentTimeMillis() + "_cropped.jpg"); // named as the app names its crops
        java.nio.file.Files.copy(new java.io.File("stubs/server/data/question_images/q2.png").toPath(), photo.toPath());
        NetworkManager2.getInstance().submitDirectPost(photo.getPath(), form, new ResponseListener<String>() {
            @Override
            public void onResponse(String s) {
                posted[0] = s;
            }

            @Override
            public void onErrorResponse(VolleyError e) {
                posted[0] = "";
            }
        });
        await(() -> posted[0] != null);
        assertEquals(15, asker.coins);

        // the answerer browses the square and opens the question
        signIn(answerer);
        final QuestionSquareActivity square = squareWith("三角形内角和是多少");
        // the square's filter (全部) opens the grade/subject picker
        UserTaps.tap(square.findViewById(R.id.llFilter));
        android.widget.PopupWindow filter = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(filter.isShowing());
        assertTrue(filter.getContentView().findViewById(R.id.pop_filter_gv_grade).isShown());
        filter.dismiss();
        Intent open = open(square, "三角形内角和是多少");
        assertEquals(QuestionDiscusBoardActivity.class.getName(), open.getComponent().getClassName());

        final QuestionDiscusBoardActivity board = Robolectric.buildActivity(QuestionDiscusBoardActivity.class, open)
                .setup().get();
        await(() -> list(board, R.id.lvQuestionDiscusBoard).getAdapter() != null);
        ((EditText) board.findViewById(R.id.reply_edit)).setText("180度");
        board.findViewById(R.id.reply_send).performClick();
        // once the user's answer is listed, the reply box gives way to "ask again" (the chat)
        final View again = board.findViewById(R.id.btnQuestionDiscusBoardReplyAgain);
        assertEquals(View.GONE, again.getVisibility());
        await(() -> again.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, again.getVisibility());
        Post post = open.getParcelableExtra("POST");

        // the asker's page, from his name on the question: his posts, where a post opens his page
        ListView squareRows = list(square, R.id.lvQuestionSquare);
        UserTaps.tap(UserTaps.shownRow(squareRows, rowOf(squareRows.getAdapter(), "三角形内角和是多少"))
                .findViewById(R.id.tvItemQuestionHistoryPostUserName));
        PersonalityOthersActivity profile = Robolectric.buildActivity(PersonalityOthersActivity.class,
                shadowOf(square).getNextStartedActivity()).setup().get();
        await(() -> profile.findViewById(R.id.llPersonalityOthersSeeAllNews).hasOnClickListeners());
        UserTaps.tap(profile.findViewById(R.id.llPersonalityOthersSeeAllNews));
        ViewPostsOfACertainUserActivity posts = Robolectric.buildActivity(ViewPostsOfACertainUserActivity.class,
                shadowOf(profile).getNextStartedActivity()).setup().get();
        ListView[] asked = new ListView[1];
        await(() -> {
            for (android.support.v4.app.Fragment f : posts.getSupportFragmentManager().getFragments()) {
                ListView l = f.getView() == null ? null : ((PullToRefreshListView) f.getView()
                        .findViewById(R.id.lvFragmentViewPostsOfACertainUser)).getRefreshableView();
                if (l != null && rowOf(l.getAdapter(), "三角形内角和是多少") >= 0) asked[0] = l;
            }
            return asked[0] != null;
        });
        asked[0].performItemClick(null, 1, 0); // the first post's row (the list's row 0 is its header)
        com.obtezo.zuoyeshenqi.afanti.basicclass.User author = shadowOf(posts).getNextStartedActivity().getParcelableExtra("USER");
        assertEquals(asker.name, author.getUserName());

        // the answered question is kept among "my answers", opened from the square
        UserTaps.tap(square.findViewById(R.id.tvQuestionSquareMyAnswer));
        Intent mine = shadowOf(square).getNextStartedActivity();
        MyReplyActivity replies = Robolectric.buildActivity(MyReplyActivity.class, mine).setup().get();
        ListAdapter answered = ((ListView) replies.findViewById(R.id.lvMyReplyActivity)).getAdapter();
        assertEquals(1, answered.getCount());
        assertEquals(post.getPostId(), ((Post) answered.getItem(0)).getPostId());

        // the asker opens his question from the square: the answer is listed under it, and its row
        // opens the thread with the answerer, where a follow-up joins the thread
        signIn(asker);
        Intent own = open(squareWith("三角形内角和是多少"), "三角形内角和是多少");
        assertEquals(QuestionDetailActivity.class.getName(), own.getComponent().getClassName());
        QuestionDetailActivity detail = Robolectric.buildActivity(QuestionDetailActivity.class, own).setup().get();
        View[] answer = new View[1];
        await(() -> (answer[0] = rowShowing(list(detail, R.id.lvQuestionDetail), "180度")) != null);
        answer[0].findViewById(R.id.llItemQuestionDiscusBoard).performClick();
        final ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                shadowOf(detail).getNextStartedActivityForResult().intent).setup().get();
        final ListView thread = list(chat, R.id.lvChat);
        await(() -> rowShowing(thread, "180度") != null);
        ((EditText) chat.findViewById(R.id.reply_edit)).setText("为什么是180度？");
        chat.findViewById(R.id.reply_send).performClick();
        await(() -> rowShowing(thread, "为什么是180度？") != null);
        assertTrue(rowShowing(thread, "为什么是180度？") != null);
        // at the foot of the thread the asker sees 1对1辅导, which opens tutoring, and the accept button
        await(() -> {
            thread.setSelection(thread.getCount() - 1);
            return UserTaps.shown(chat.getWindow().getDecorView(), R.id.btnItemChatAccept) != null;
        });
        com.obtezo.toptutor.UserTaps.tap(UserTaps.shown(chat.getWindow().getDecorView(), R.id.llItemChatGoTutorLayout));
        assertEquals(TutorShipActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
        com.obtezo.toptutor.UserTaps.tap(UserTaps.shown(chat.getWindow().getDecorView(), R.id.btnItemChatAccept));
        // adopted: the button is gone, so the answer can't be adopted twice
        assertEquals(null, UserTaps.shown(chat.getWindow().getDecorView(), R.id.btnItemChatAccept));
        await(() -> server.called("/image_search/comment_feedback/") && answerer.coins == 5);
        assertEquals(5, answerer.coins);
        await(() -> chat.findViewById(R.id.ivAdopted).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.ivAdopted).getVisibility());

        // the answerer is told: his messages list the adoption
        signIn(answerer);
        MessageJobsTest.pull();
        MessageActivity messages = Robolectric.buildActivity(MessageActivity.class).setup().get();
        ListView adopted = MessageJobsTest.tab(messages, unnamed.MessageListFragment.AnswerMessageFragment.class);
        String told = MessageJobsTest.texts(adopted.getAdapter().getView(adopted.getHeaderViewsCount(), null, adopted));
        assertTrue(told, told.contains(asker.name) && told.contains("采纳了您的回答"));
    }

    /** An ad post of the square's list, written to a parcel as a post is for an intent, reads back with its ad card. */
    @Test
    public void adPostCrossesAParcelWithItsCard() throws Exception {
        Post ad = new Post(new JSONObject("{\"post_target\":4,\"post_ad\":{\"type\":1,\"name\":\"学习卡\"}}"));
        android.os.Parcel parcel = android.os.Parcel.obtain();
        parcel.writeParcelable(ad, 0);
        parcel.setDataPosition(0);
        Post copy = parcel.readParcelable(Post.class.getClassLoader());
        assertEquals(Post.TYPE_EXTEND, copy.getPostTarget());
        assertEquals("学习卡", copy.getPostAD().getName());
        assertNull(copy.getUser());
    }

    @Test
    public void answeredListShowsOnlyAnsweredQuestions() throws Exception {
        signIn(answerer);
        final QuestionSquareActivity answered = Robolectric.buildActivity(QuestionSquareActivity.class,
                new Intent().putExtra("CURRENT_TYPE", 103)).setup().get();
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(250));
        await(() -> rowOf(list(answered, R.id.lvQuestionSquare).getAdapter(), "这道方程怎么解？2x+3=11") >= 0);
        ListAdapter rows = list(answered, R.id.lvQuestionSquare).getAdapter();
        assertTrue(rowOf(rows, "这道方程怎么解？2x+3=11") >= 0);
        assertEquals(-1, rowOf(rows, "匀速直线运动的速度怎么求")); // no answer yet

        // the answerer's own page (asked / answered tabs) lists only their posts and the ones they answered
        final ViewPostsOfACertainUserActivity page = Robolectric.buildActivity(ViewPostsOfACertainUserActivity.class,
                new Intent().putExtra("USER", new com.obtezo.zuoyeshenqi.afanti.basicclass.User(300001, "学霸小林", "", 0, 0))).setup().get();
        final String[] titles = {""};
        await(() -> {
            titles[0] = "";
            for (android.support.v4.app.Fragment f : page.getSupportFragmentManager().getFragments()) {
                ListAdapter a = f.getView() == null ? null : ((PullToRefreshListView) f.getView().findViewById(R.id.lvFragmentViewPostsOfACertainUser)).getRefreshableView().getAdapter();
                for (int i = 0; a != null && i < a.getCount(); i++) titles[0] += a.getItem(i) instanceof Post ? ((Post) a.getItem(i)).getQuestionInformation() : "";
            }
            return titles[0].contains("2x+3=11");
        });
        assertTrue(titles[0], titles[0].contains("2x+3=11") && !titles[0].contains("匀速直线运动"));
    }
}
