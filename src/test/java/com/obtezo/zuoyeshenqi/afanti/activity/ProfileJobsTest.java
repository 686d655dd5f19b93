/*
 * Drives the signed-in user's profile screens under Robolectric against an in-process stub server,
 * and checks both what the screens show and what the server then holds. Before each test, setUp
 * resets the server, signs in the stub user with phone 13800000001, and stores that user's token
 * and profile in the app, so every screen opens already signed in. The static WHITEBOARD copy of
 * AppStartupManager.whiteboardSupported is taken when the class loads and written back after each
 * test, because two tests force the flag on. Effects on the server are checked on the stub's own
 * User object and its user table.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import static com.obtezo.zuoyeshenqi.afanti.activity.AccountJobsTest.nextStarted;
import static com.obtezo.zuoyeshenqi.afanti.activity.AccountJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;
import com.obtezo.zuoyeshenqi.afanti.view.VView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Json;
import stubserver.StubServer;
import stubserver.User;
import unnamed.AppPreferences;
import unnamed.AppStartupManager;
import unnamed.QuestionHelper;
import unnamed.TokenManager;

/** The "me" tab with its lesson periods and settings (switches, clearing the questions, sign-out), and a nickname change. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {
    private StubServer server;
    /**
     * Read when the class loads, before any test changes the flag, so that restoreDevice can put
     * the device's own value back.
     */
    private static final boolean WHITEBOARD = AppStartupManager.whiteboardSupported;
    private User me;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        server.reset();
        UserInfo.getInstance().checkInstallId(RuntimeEnvironment.getApplication());
        // me is the stub server's own user object, so the tests can assert on me.name and
        // me.avatar after the app's requests change them.
        me = server.users().byPhone("13800000001");
        TokenManager.saveToken(server.users().signIn(me));
        // The stub user's JSON is stored as the app's user record, along with its password and the
        // string "aishangxue"; onLoginSuccess is called only after that record is in place.
        LeshangxueApplication.getGlobalContext().saveUserInfo(new JSONObject(Json.write(me.toJson())), me.password, "aishangxue");
        LeshangxueApplication.getGlobalContext().onLoginSuccess();
    }

    /**
     * Runs after every test, pass or fail. The whiteboard flag is static and would otherwise carry
     * into later tests in the same run.
     */
    @After
    public void restoreDevice() {
        AppStartupManager.whiteboardSupported = WHITEBOARD;
    }

    @Test
    public void meTabShowsLessonPeriodsAndSettingsSignsOut() throws Exception {
        // The tutored and remaining counts are put in the stub user's extra map, and the me tab
        // must show them as 3 and 5.
        me.extra.put("tutored_periods", 3);
        me.extra.put("remain_periods", 5);
        // MainActivity.getTabIndex counts the tutor tab, which only stands with the whiteboard shown.
        AppStartupManager.whiteboardSupported = true;
        AppPreferences.getInstance().putBoolean(ObtezoUtils.KEY_SHOW_WHITEBOARD, true).applyChanges();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("TARGET_TAB", "我的")).setup().get();
        // The counts appear asynchronously, so the test waits until the tutored count reads 3. The
        // asserts that follow check all three values once the wait ends.
        waitFor(() -> main.findViewById(R.id.tv_tutored_num) != null
                && "3".equals(String.valueOf(((TextView) main.findViewById(R.id.tv_tutored_num)).getText())));
        TextView tutored = main.findViewById(R.id.tv_tutored_num);
        assertEquals("3", tutored.getText().toString());
        assertEquals("5", ((TextView) main.findViewById(R.id.tv_remain_num)).getText().toString());
        assertEquals(me.name, ((TextView) main.findViewById(R.id.tvPersonalityUsername)).getText().toString());

        main.findViewById(R.id.btn_setting).performClick();
        Intent toSettings = nextStarted(main);
        assertEquals(SettingsActivity.class.getName(), toSettings.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, toSettings).setup().get();
        // The token is read before sign-out, so the test can confirm afterwards that the server no
        // longer maps it to a user.
        String token = TokenManager.getToken();
        settings.findViewById(R.id.settings_logout).performClick();
        waitFor(settings::isFinishing);
        assertEquals(ObtezoUtils.LoginStatus.ANONYMOUS_USER_S, LeshangxueApplication.getGlobalContext().getLoginStatus());
        assertNull(server.users().byToken(token));
    }

    @Test
    public void settingsKeepTheSwitchesAndClearTheStoredQuestions() throws Exception {
        // Two photos are copied in under names ending in _cropped.png and registered through
        // QuestionHelper. That gives the question history the two entries counted below.
        for (String name : new String[]{"q1", "x1"}) {
            File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), name + "_cropped.png");
            Files.copy(Paths.get("stubs/server/data/question_images/" + name + ".png"), photo.toPath());
            QuestionHelper.createQuestion(photo.getPath());
        }
        AppStartupManager.whiteboardSupported = true;
        AppPreferences.getInstance().putBoolean(ObtezoUtils.KEY_SHOW_WHITEBOARD, true).applyChanges();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("TARGET_TAB", "我的")).setup().get();
        main.findViewById(R.id.btn_setting).performClick();
        Intent toSettings = nextStarted(main);
        ListView list = Robolectric.buildActivity(SettingsActivity.class, toSettings).setup().get().findViewById(R.id.settings_list);
        // There are five rows in this order. Only indexes 0 to 2 carry a switch, so the check
        // expects VISIBLE for i < 3 and GONE for 清空缓存 and 关于.
        String[] titles = {"震动提醒", "铃声提醒", "自动推荐", "清空缓存", "关于"};
        assertEquals(titles.length, list.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.tvItemSettingsTitle)).getText().toString());
            assertEquals(i < 3 ? View.VISIBLE : View.GONE, row.findViewById(R.id.swItemSettingSwitch).getVisibility());
        }
        // 自动推荐 off: what the tutoring screens read, and what the list shows when opened again
        CompoundButton autoRecommend = list.getAdapter().getView(2, null, list).findViewById(R.id.swItemSettingSwitch);
        // The switch starts checked. After one click, SETTING_AUTO_RECOMMAND must read false. It
        // is read with a default of true, so a missing key would fail the check.
        assertTrue(autoRecommend.isChecked());
        autoRecommend.performClick();
        assertFalse(AppPreferences.getInstance().getBoolean("SETTING_AUTO_RECOMMAND", true));
        // A second SettingsActivity built from the same intent must read the stored value, which
        // shows the switch state outlives the first adapter.
        ListView again = Robolectric.buildActivity(SettingsActivity.class, toSettings).setup().get().findViewById(R.id.settings_list);
        assertFalse(((CompoundButton) again.getAdapter().getView(2, null, again).findViewById(R.id.swItemSettingSwitch)).isChecked());

        // 清空缓存 removes the searches from the question history
        ListView before = Robolectric.buildActivity(QuestionHistoryActivity.class).setup().get().findViewById(R.id.question_history_listview);
        assertEquals(2, before.getAdapter().getCount());
        // Clicks row 3 (清空缓存), passing 3 as both position and id. A new QuestionHistoryActivity is
        // built afterwards, so its count comes from storage and not from the old adapter.
        again.performItemClick(again.getAdapter().getView(3, null, again), 3, 3);
        ListView after = Robolectric.buildActivity(QuestionHistoryActivity.class).setup().get().findViewById(R.id.question_history_listview);
        assertEquals(0, after.getAdapter().getCount());

        // The list belongs to the second SettingsActivity, and that activity's started intents are
        // checked for the About screen.
        Activity settings = (Activity) again.getContext();
        again.performItemClick(again.getAdapter().getView(4, null, again), 4, 4);
        assertEquals(AboutActivity.class.getName(), nextStarted(settings).getComponent().getClassName());
    }

    /** 关于's phone row, then 立即拨打: the dialer opens with the number (a direct call needs a permission the app has not got). */
    @Test
    public void aboutPhoneRowOpensTheDialerWithTheNumber() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = settings.findViewById(R.id.settings_list);
        // Row 4 is 关于. The AboutActivity is then built from the intent the settings screen
        // started.
        list.performItemClick(list.getAdapter().getView(4, null, list), 4, 4);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, nextStarted(settings)).setup().get();
        ListView rows = about.findViewById(R.id.lvAbout);
        // Row 0 of the About list is the phone row. It opens a dialog whose positive button starts
        // the dial intent checked below.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        Intent dial = nextStarted(about);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:400-000-0000", dial.getDataString());
    }

    @Test
    public void nicknameAndPhotoChangesAreStoredAndATakenNameIsRefused() throws Exception {
        PersonalityDetailActivity detail = Robolectric.buildActivity(PersonalityDetailActivity.class).setup().get();
        TextView shown = detail.findViewById(R.id.personalityDetailChangeUsername).findViewById(R.id.personality_item_value);
        assertEquals("小明", shown.getText().toString());
        assertEquals("男", ((TextView) detail.findViewById(R.id.personalityDetailChangeSexual)
                .findViewById(R.id.personality_item_value)).getText().toString());
        // Each pair is a nickname and the toast it must produce: 小红 is refused as taken, while 明明
        // is accepted. Only the accepted name reaches the screen and the server's user.
        String[][] tries = {{"小红", "该昵称已被使用"}, {"明明", "修改用户名成功"}};
        for (String[] t : tries) {
            detail.findViewById(R.id.personalityDetailChangeUsername).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.edit_text)).setText(t[0]);
            dialog.findViewById(R.id.btn_ok).performClick();
            // The toast only appears after the server replies, so the test waits until the latest
            // toast text matches the expected one.
            waitFor(() -> t[1].equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(t[1], ShadowToast.getTextOfLatestToast());
        }
        assertEquals("明明", shown.getText().toString());
        assertEquals("明明", me.name);

        // the cropped avatar comes back from ProcessUserPhotoActivity and is uploaded
        File photo = File.createTempFile("avatar", ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 40x40 bitmap is compressed to JPEG at quality 80, giving a real image file to
            // upload.
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        // The crop screen's result is delivered by calling onActivityResult directly, with request
        // code 196 and the file path in the COMPRESSED_PATH extra.
        detail.onActivityResult(196, Activity.RESULT_OK, new Intent().putExtra("COMPRESSED_PATH", photo.getPath()));
        // The upload counts as done once the app's icon URL contains /user/photos/. The server
        // user's avatar must then hold that path with the user's id and equal the app's copy.
        waitFor(() -> String.valueOf(UserInfo.getInstance().iconURL).contains("/user/photos/"));
        assertTrue(server.log().toString(), me.avatar.contains("/user/photos/" + me.id));
        assertEquals(me.avatar, UserInfo.getInstance().iconURL);
    }

    @Test
    public void theAvatarKeepsWithinTheSpaceItIsGiven() throws Exception {
        PersonalityDetailActivity detail = Robolectric.buildActivity(PersonalityDetailActivity.class).setup().get();
        View avatar = detail.findViewById(R.id.ivbPersonalityDetailAvator);
        // The limit is AT_MOST 20 pixels in each direction: the avatar may be smaller but must not
        // measure larger. A failure message shows the measured width x height.
        int limit = View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.AT_MOST);
        avatar.measure(limit, limit);
        assertTrue(avatar.getMeasuredWidth() + "x" + avatar.getMeasuredHeight(),
                avatar.getMeasuredWidth() <= 20 && avatar.getMeasuredHeight() <= 20);
    }

    @Test
    public void anAvatarThatIsNoBitmapIsLaidOut() throws Exception {
        PersonalityDetailActivity detail = Robolectric.buildActivity(PersonalityDetailActivity.class).setup().get();
        VView avatar = detail.findViewById(R.id.ivbPersonalityDetailAvator);
        // Setting menu_bg as a resource gives the view a drawable that is not a bitmap. Measuring
        // under an AT_MOST 100 limit must then finish and keep the height within that limit.
        avatar.setImageResource(R.drawable.menu_bg);
        int limit = View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.AT_MOST);
        avatar.measure(limit, limit);
        assertTrue(avatar.getMeasuredHeight() <= 100);
    }
}
