/*
 * Drives the ask-a-teacher flow end to end against the stub server. setUp signs in a user with 20
 * coins and 5 yuan, then goes from the square list's ask button through the ask screen, the camera
 * and the crop screen. It builds the question form from the intent the ask screen starts once the
 * cropped photo comes back to it. Each test sets reward, grade and subject on that form and checks
 * what submitting does. The tests change the server's user record after the form has loaded, so
 * the server sees balances the form has not. All waits go through await, because the square's
 * endless ticker pauses frames.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.toptutor.UserTaps;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import stubserver.Json;
import stubserver.StubServer;
import stubserver.User;
import unnamed.TokenManager;

/**
 * Asking a teacher from the square ("发帖问老师"): a photo from the album, cropped, goes to the form
 * to be posted with a reward; when the coins fall short of the reward the server answers 24 and the
 * pay dialog offers the balance, which posts the question.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // the crop screen draws the photo
public class SubmitQuestionTest {

    /**
     * The stub server's own record of the signed-in user; tests change its coins and cash directly
     * and read them back afterwards to see what the server charged.
     */
    private User user;
    private SubmitQuestionActivity activity;

    @Before
    public void setUp() throws Exception {
        // Starting and then resetting gives every test the server's fresh data, whatever an
        // earlier test changed.
        StubServer server = StubServer.start();
        server.reset();
        user = server.users().byPhone("13800000001");
        // The 20 coins set the reward bar's maximum, which the tests wait for as the sign that the
        // form has loaded the user.
        user.coins = 20;
        user.cash = 5;
        // The saved token makes the app's requests act as this user.
        TokenManager.saveToken(server.users().signIn(user));
        UserInfo.getInstance().checkInstallId(RuntimeEnvironment.getApplication());
        // The app's local profile is filled from the same JSON the server holds, so the screens
        // start with the server's balances.
        UserInfo.getInstance().initWithJSONObject(new JSONObject(Json.write(user.toJson())));
        LeshangxueApplication.getGlobalContext().setLoginStatus(ObtezoUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S);
        // The photo is copied into the app's files directory; REPLACE_EXISTING keeps the copy from
        // throwing when a file of that name is left from an earlier test.
        PhotoSearchTest.allowCameraAndAlbum(RuntimeEnvironment.getApplication());
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "album_q1.png");
        Files.copy(new File("stubs/server/data/question_images/q1.png").toPath(), photo.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);

        // the square's own list (TYPE_SQUARE: no screen of this build opens it; it is declared to be
        // started), whose ticker rows animate without end: frames move on only with the clock
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        // The square is opened with TYPE_SQUARE so its list holds the rows that carry the ask
        // button.
        QuestionSquareActivity square = Robolectric.buildActivity(QuestionSquareActivity.class, new Intent()
                .putExtra("CURRENT_TYPE", com.obtezo.zuoyeshenqi.afanti.fragment.QuestionSquareFragment.TYPE_SQUARE)).setup().get();
        ListView rows = ((com.handmark.pulltorefresh.library.PullToRefreshListView) square.findViewById(R.id.lvQuestionSquare))
                .getRefreshableView();
        // A one-element array, because the lambda below can capture only effectively final locals
        // but must hand back the button it finds.
        View[] ask = new View[1];
        // The adapter may be null or empty until the square's request answers, so every round
        // rescans the rows and stops at the first one that has the ask button.
        await(() -> {
            for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getCount() && ask[0] == null; i++) {
                ask[0] = rows.getAdapter().getView(i, null, rows).findViewById(R.id.btnScanAnsweredQuestion);
            }
            return ask[0] != null;
        });
        assertEquals("发帖问老师", ((Button) ask[0]).getText().toString());
        ask[0].performClick();
        SeekForHelpDirectlyActivity seek = Robolectric.buildActivity(SeekForHelpDirectlyActivity.class,
                shadowOf(square).getNextStartedActivity()).setup().get();
        // The request intent is kept because receiveResult matches it to find the request code the
        // ask screen used.
        Intent cameraIntent = shadowOf(seek).getNextStartedActivityForResult().intent;
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, cameraIntent).setup().get();
        ProcessPictureActivity crop = PhotoSearchTest.cropScreenOf(camera, photo);
        // The upload button makes the crop screen set its result intent, which is passed back by
        // hand below.
        crop.findViewById(R.id.imbUploadProcessPicture).performClick();
        // the crop goes back through the camera to the ask screen, which opens the form with it
        while (shadowOf(seek).getNextStartedActivity() != null) { } // the camera and crop screens, opened above
        // Order matters: the crop result must reach the camera first so the camera sets its own
        // result, which is then delivered to the ask screen.
        shadowOf(camera).receiveResult(crop.getIntent(), Activity.RESULT_OK, shadowOf(crop).getResultIntent());
        shadowOf(seek).receiveResult(cameraIntent, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
        Intent form = shadowOf(seek).getNextStartedActivity();
        assertEquals(SubmitQuestionActivity.class.getName(), form.getComponent().getClassName());
        activity = Robolectric.buildActivity(SubmitQuestionActivity.class, form).setup().get();
        // One 20 ms step of the main looper, so the form gets a frame and is laid out before the
        // tests tap it.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20)); // a frame lays the form out
    }

    /** Waits for the condition; the clock moves on with the frames (paused for the square's ticker). */
    private static void await(Callable<Boolean> done) throws Exception {
        // Polls for at most 10 s. Each round moves the looper clock 20 ms, because frames run only
        // when that clock moves while the choreographer is paused. It then sleeps 20 ms of real
        // time so replies from other threads can arrive. On timeout it returns quietly, and the
        // caller's next assertion reports the failure.
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.call() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** Picks grade and subject in the picker the filter button opens. */
    private void pickGradeAndSubject(int grade, int subject) {
        // The filter button opens the grade and subject picker; the latest dialog is taken to be
        // that picker.
        UserTaps.tap(activity.findViewById(R.id.imbSubmitQuestionFilter));
        Dialog picker = ShadowDialog.getLatestDialog();
        View root = picker.getWindow().getDecorView();
        // In tree order the first list is taken as grade and the second as subject, so the
        // picker's layout order must stay that way.
        java.util.List<ListView> lists = all(root, ListView.class, new java.util.ArrayList<ListView>());
        // Position and id are both passed as the same index.
        lists.get(0).performItemClick(null, grade, grade);
        lists.get(1).performItemClick(null, subject, subject);
        // The first button in the picker's tree is clicked as the confirm button.
        all(root, Button.class, new java.util.ArrayList<Button>()).get(0).performClick();
    }

    @Test
    public void shortCoinsOpenThePayDialogAndTheBalancePays() throws Exception {
        final SeekBar offer = (SeekBar) activity.findViewById(R.id.sbQuestionSubmitOffer);
        // 20 is the coin count from setUp, so the bar's maximum shows the form has read the user.
        await(() -> offer.getMax() == 20);
        assertEquals(20, offer.getMax());
        // Only the server record changes; the form still allows up to 20, so a reward of 10 gets
        // past the form and is refused by the server.
        user.coins = 3; // spent elsewhere after the form loaded
        offer.setProgress(10);
        pickGradeAndSubject(1, 1);
        TextView notify = (TextView) activity.findViewById(R.id.tvQuestionSubmitNotifyTxt);
        // The notify text is checked for the list separator, which shows both picks reached the
        // form.
        assertTrue(notify.getText().toString().contains("、"));
        UserTaps.tap(activity.findViewById(R.id.btQuestionSubmit));

        // A dialog may be missing or may be another one, so the wait holds until the latest dialog
        // has the pay tip.
        await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_pay_tip) != null);
        Dialog pay = ShadowDialog.getLatestDialog();
        // the dialog shows what the user has: 3 coins, 5 yuan
        assertEquals("现有3积分", ((TextView) pay.findViewById(R.id.dialog_pay_integral)).getText().toString());
        // The 5 yuan of cash appears with two decimals.
        assertEquals("余额5.00元", ((TextView) pay.findViewById(R.id.dialog_pay_money)).getText().toString());
        // 3 coins cannot pay 10: the coin button gives way to the tasks button
        assertEquals(View.VISIBLE, pay.findViewById(R.id.dialog_pay_btn_task).getVisibility());
        Button money = (Button) pay.findViewById(R.id.dialog_pay_btn_money);
        assertEquals(View.VISIBLE, money.getVisibility());
        money.performClick();

        await(() -> activity.isFinishing());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Worked numbers: coins stay at 3, and cash goes from 5 to 4, since the reward of 10 coins
        // is charged as 1 yuan.
        assertEquals(3, user.coins);
        assertEquals(4.0, user.cash, 0.001); // 10 coins paid as 1 yuan
        // answers are pulled for an hour after posting
        assertEquals(com.obtezo.zuoyeshenqi.afanti.service.PullMessageService.class.getName(), shadowOf(
                RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void missingGradeIsRefusedAndNoMeansOffersTasks() throws Exception {
        // asking friends is free: the badge beside 求助好友 opens the friend picker
        UserTaps.tap(activity.findViewById(R.id.ivQuestionSubmitFree));
        // The friend picker is started for a result.
        assertEquals(SeekHelpActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        UserTaps.tap(activity.findViewById(R.id.btQuestionSubmit));
        // One idle runs the tap's posted work; the refusal needs no reply, so no waiting is
        // needed.
        shadowOf(Looper.getMainLooper()).idle();
        // No grade was set, so the request never reaches the server.
        assertFalse(StubServer.get().called("/image_search/direct_submit_post/"));
        assertEquals("请设置年级, 学科及悬赏", toast()); // this channel asks a reward of 1 at least
        pickGradeAndSubject(1, 1);
        // Both balances are emptied on the server only; the form still allows a reward of 5.
        user.coins = 0;
        user.cash = 0;
        ((SeekBar) activity.findViewById(R.id.sbQuestionSubmitOffer)).setProgress(5);
        UserTaps.tap(activity.findViewById(R.id.btQuestionSubmit));
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_pay_tip) != null);
        Dialog pay = ShadowDialog.getLatestDialog();
        // neither coins nor balance: tasks and the wallet are offered instead of paying
        assertEquals(View.VISIBLE, pay.findViewById(R.id.dialog_pay_btn_task).getVisibility());
        assertEquals(View.VISIBLE, pay.findViewById(R.id.dialog_pay_wallet_layout).getVisibility());
        // With no balance, the pay-by-money button is hidden, and tasks and the wallet are offered
        // instead.
        assertEquals(View.GONE, pay.findViewById(R.id.dialog_pay_btn_money).getVisibility());
        pay.findViewById(R.id.dialog_pay_btn_task).performClick();
        assertEquals(UserTaskActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void submitWithoutNetworkCanBeTappedAgainOnceOnline() throws Exception {
        final SeekBar offer = (SeekBar) activity.findViewById(R.id.sbQuestionSubmitOffer);
        await(() -> offer.getMax() == 20);
        offer.setProgress(5);
        pickGradeAndSubject(1, 1);
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // The real network info is kept so it can be put back for the second tap.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, the app treats the network as unavailable.
        shadowOf(cm).setActiveNetworkInfo(null);
        Button submit = (Button) activity.findViewById(R.id.btQuestionSubmit);
        UserTaps.tap(submit);
        assertEquals("网络不可用，请检查网络设置", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertFalse(StubServer.get().called("/image_search/direct_submit_post/"));
        // The button stays enabled after the refused tap, so the same form can be submitted again.
        assertTrue(submit.isEnabled());

        shadowOf(cm).setActiveNetworkInfo(online);
        UserTaps.tap(submit);
        await(() -> activity.isFinishing());
        assertTrue(activity.isFinishing());
        // Worked numbers: 20 coins minus the reward of 5 leaves 15, paid in coins because the
        // coins were enough.
        assertEquals(15, user.coins);
    }

    /**
     * The app's toast here has a custom view, so its text is read from the title view inside it.
     */
    private static String toast() {
        return ((TextView) org.robolectric.shadows.ShadowToast.getLatestToast().getView()
                .findViewById(R.id.title_tv)).getText().toString();
    }

    /** The views of a type in the tree, in order (the picker's two lists and its button). */
    private static <T extends View> java.util.List<T> all(View v, Class<T> type, java.util.List<T> out) {
        // A view that matches is collected and not searched further, so a match nested inside a
        // matching group would be missed. Other groups are walked depth-first in child order,
        // which is why the results come in tree order.
        if (type.isInstance(v)) out.add(type.cast(v));
        else if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                all(((android.view.ViewGroup) v).getChildAt(i), type, out);
            }
        }
        return out;
    }
}
