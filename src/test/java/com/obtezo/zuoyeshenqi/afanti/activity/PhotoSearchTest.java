package com.obtezo.zuoyeshenqi.afanti.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.toptutor.UserTaps;
import com.obtezo.zuoyeshenqi.afanti.service.ObtezoService;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import stubserver.StubServer;
import unnamed.AppPreferences;

/**
 * Photo search from the camera screen: a photo of a question picked from the album is cropped,
 * uploaded, read by the server's OCR, and the stored answer shows on the question detail screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoSearchTest {

    private Application app;

    @Before
    public void setUp() {
        StubServer.start().reset();
        app = RuntimeEnvironment.getApplication();
        UserInfo.getInstance().checkInstallId(app);
        allowCameraAndAlbum(app);
    }

    /** A device with a camera and a photo album, the permissions granted. */
    static void allowCameraAndAlbum(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "gallery";
        picker.activityInfo.name = "Pick";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), picker);
    }

    @Test
    public void albumPhotoOfAQuestionShowsItsAnswer() throws Exception {
        String shown = answerShown(searchPhoto("q1.png"));
        assertTrue(shown, shown.contains("答案：4"));
    }

    /** With tutoring on, the recommended tutors of the question's subject load once its answer page has. */
    @Test
    public void answerPageIsFollowedByTheRecommendedTutors() throws Exception {
        AppPreferences.getInstance().putBoolean(ObtezoUtils.KEY_SHOW_WHITEBOARD, true).applyChanges();
        QuestionDetailActivity screen = searchPhoto("q1.png");
        answerShown(screen);
        WebView answer = (WebView) find(screen.getWindow().getDecorView(), R.id.wvAnswerQuestionDetail);
        // Robolectric's web view loads no page: the answer page is told it has finished
        shadowOf(answer).getWebViewClient().onPageFinished(answer, shadowOf(answer).getLastLoadedUrl());
        WebView tutors = (WebView) find(screen.getWindow().getDecorView(), R.id.wvRecommendQuestionDetail);
        long deadline = System.currentTimeMillis() + 10000;
        while (shadowOf(tutors).getLastLoadedUrl() == null && System.currentTimeMillis() < deadline) {
            idle();
            Thread.sleep(50);
        }
        assertNotNull("no tutors shown", shadowOf(tutors).getLastLoadedUrl());
        String shown = new String(Files.readAllBytes(Paths.get(Uri.parse(shadowOf(tutors).getLastLoadedUrl()).getPath())), StandardCharsets.UTF_8);
        assertTrue(shown, shown.contains("张老师") && !shown.contains("李老师"));
    }

    /** The server needs a while for this one: the background service polls until it is found. */
    @Test
    public void pendingAnswerIsPolledAndShown() throws Exception {
        QuestionDetailActivity screen = searchPhoto("q3.png");
        ServiceController<ObtezoService> service = Robolectric.buildService(ObtezoService.class).create().startCommand(0, 1);
        String shown = answerShown(screen);
        service.destroy();
        assertTrue(StubServer.get().called("/image_search/get_image_search_result/v1/"));
        assertTrue(shown, shown.contains("goes"));
    }

    /** An answer the server needs 30 s for is still polled for (one poll a second, 45 polls at most). */
    @Test
    public void answerPendingForThirtySecondsIsStillShown() throws Exception {
        File dir = Files.createTempDirectory("search").toFile();
        String questions = new String(Files.readAllBytes(Paths.get("stubs/server/data/questions.json")), StandardCharsets.UTF_8);
        Files.write(new File(dir, "questions.json").toPath(),
                questions.replace("\"delay_seconds\": 3", "\"delay_seconds\": 30").getBytes(StandardCharsets.UTF_8));
        System.setProperty("stubserver.data", dir.getPath());
        try {
            QuestionDetailActivity screen = searchPhoto("q3.png");
            ServiceController<ObtezoService> service = Robolectric.buildService(ObtezoService.class).create().startCommand(0, 1);
            String shown = answerShown(screen);
            service.destroy();
            assertTrue(shown, shown.contains("goes"));
        } finally {
            System.clearProperty("stubserver.data");
        }
    }

    /** The answer page the detail screen loads, once loaded. */
    static String answerShown(QuestionDetailActivity screen) throws Exception {
        String shown = null;
        long deadline = System.currentTimeMillis() + 60000;
        while (shown == null && System.currentTimeMillis() < deadline) {
            idle();
            Thread.sleep(50);
            WebView answer = (WebView) find(screen.getWindow().getDecorView(), R.id.wvAnswerQuestionDetail);
            String url = answer == null ? null : shadowOf(answer).getLastLoadedUrl();
            if (url != null) shown = new String(Files.readAllBytes(Paths.get(Uri.parse(url).getPath())), StandardCharsets.UTF_8);
        }
        assertNotNull("no answer shown", shown);
        return shown;
    }

    /** A photo of a question the server does not hold: the "not found" line with the photo tips link. */
    @Test
    public void photoOfAnUnknownQuestionShowsNoAnswer() throws Exception {
        QuestionDetailActivity screen = searchPhoto("x1.png");
        String status = "";
        long deadline = System.currentTimeMillis() + 60000;
        while (!status.contains("查看拍搜技巧提示") && System.currentTimeMillis() < deadline) {
            idle();
            Thread.sleep(50);
            TextView text = (TextView) find(screen.getWindow().getDecorView(), R.id.tvItemQuestionDetailStatusStatus);
            status = text == null ? "" : text.getText().toString();
        }
        assertTrue(status, status.contains("查看拍搜技巧提示"));
        assertNull(find(screen.getWindow().getDecorView(), R.id.wvAnswerQuestionDetail));
    }

    /** The camera screen's close button, over the preview, closes it. */
    @Test
    public void closeButtonClosesTheCamera() {
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class,
                new Intent().putExtra(CameraActivity.EXTRA_FROM_WHERE, CameraActivity.FROM_DEFAULT)).setup().get();
        UserTaps.tap(camera.findViewById(R.id.imbClose));
        assertTrue(camera.isFinishing());
    }

    /** Camera screen, album, crop screen, upload: the question detail screen it opens. */
    private QuestionDetailActivity searchPhoto(String name) throws Exception {
        File photo = new File(app.getFilesDir(), "album_" + name);
        Files.write(photo.toPath(), Files.readAllBytes(Paths.get("stubs/server/data/question_images/" + name)));

        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class,
                new Intent().putExtra(CameraActivity.EXTRA_FROM_WHERE, CameraActivity.FROM_DEFAULT)).setup().get();
        assertControlsShown(camera, "相册", R.id.imbPhotoPick, R.id.imbCamera, R.id.imbClose);
        ProcessPictureActivity crop = cropScreenOf(camera, photo);
        assertControlsShown(crop, "放弃上传旋转", R.id.imbAbortProcessPicture, R.id.imbRotateProcessPicture, R.id.imbUploadProcessPicture);
        crop.findViewById(R.id.imbUploadProcessPicture).performClick();
        // an uncropped photo gets the "一次搜一题" prompt (and a blurry one a prompt before it): search anyway
        for (int i = 0; i < 2 && crop.findViewById(R.id.llPreDialog).getVisibility() == View.VISIBLE; i++) {
            crop.findViewById(R.id.tvPositiveButton).performClick();
        }

        Intent detail = shadowOf(crop).getNextStartedActivity();
        assertEquals(QuestionDetailActivity.class.getName(), detail.getComponent().getClassName());
        return Robolectric.buildActivity(QuestionDetailActivity.class, detail).setup().get();
    }

    /** Each image button shows an image, and the screen shows the words that say what they do. */
    private static void assertControlsShown(Activity screen, String words, int... buttons) {
        for (int id : buttons) assertNotNull(((ImageView) screen.findViewById(id)).getDrawable());
        StringBuilder shown = new StringBuilder();
        texts(screen.getWindow().getDecorView(), shown);
        assertTrue(shown.toString(), shown.toString().contains(words));
    }

    private static void texts(View view, StringBuilder out) {
        if (!view.isShown()) return;
        if (view instanceof TextView) out.append(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** The camera's album button, the photo picked there: the crop screen the camera opens. */
    static ProcessPictureActivity cropScreenOf(CameraActivity camera, File photo) throws Exception {
        // the screen is laid out with its first frame (SubmitQuestionTest holds frames until the clock moves)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        UserTaps.tap(camera.findViewById(R.id.imbPhotoPick));
        ShadowActivity.IntentForResult pick = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(camera).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        Intent process = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(ProcessPictureActivity.class.getName(), process.getComponent().getClassName());
        ProcessPictureActivity crop = Robolectric.buildActivity(ProcessPictureActivity.class, process).setup().get();
        // the photo loads after the screen's first layout; then its buttons work
        long deadline = System.currentTimeMillis() + 20000;
        while (!crop.findViewById(R.id.imbUploadProcessPicture).hasOnClickListeners() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
        return crop;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, int id) {
        if (view.getId() == id && view.isShown()) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View w = find(((ViewGroup) view).getChildAt(i), id);
                if (w != null) return w;
            }
        }
        return null;
    }
}
