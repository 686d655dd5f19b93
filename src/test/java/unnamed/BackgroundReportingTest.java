/*
 * Runs the app's background jobs against the stub server and checks their effects through its
 * request log, AppPreferences and files in app storage. Each test starts from a reset server and a
 * known install id. waitFor then polls a condition while draining the main looper, because the
 * jobs answer on other threads and post back. calls counts logged requests by path, so a test can
 * show a request went out exactly once. The tests cover the alive-report throttle, sending stored
 * statistic files, the splash screen fetching a loading page and showing it on the next start, the
 * live courses' minimum version, and the image compression service.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.ImageView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.SplashActivity;

import com.obtezo.zuoyeshenqi.afanti.service.TestCompressService;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubserver.BrowserPaths;
import stubserver.Json;
import stubserver.StubServer;

/** Background jobs: the daily alive report, stored statistic files, the loading page the launcher fetches and shows, the compression check. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundReportingTest {

    @Before
    public void setUp() {
        // Resetting clears the request log, so calls counts only this test's requests.
        StubServer.start().reset();
        UserInfo.getInstance().checkInstallId(RuntimeEnvironment.getApplication());
    }

    /**
     * Gives up silently after 20 s. The assertions that follow then report the failure.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.call() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Any log line containing the path counts, so a path that sits inside a longer one counts
     * both.
     */
    private static int calls(String path) {
        int n = 0;
        for (String line : StubServer.get().log()) {
            if (line.contains(path)) n++;
        }
        return n;
    }

    @Test
    public void aliveIsReportedOncePerTwelveHours() throws Exception {
        // the reporter is one per process: an earlier test's ObtezoService may have left it with a
        // report whose answer went with that test's looper, so this run starts as a fresh process
        ReflectionHelpers.setStaticField(AliveReporter.class, "instance", null);
        AliveReporter reporter = AliveReporter.getInstance(RuntimeEnvironment.getApplication());
        reporter.handleIntent(null);
        // A send time within the last minute shows the first report has been answered.
        waitFor(() -> reporter.lastSendTime > System.currentTimeMillis() - 60000);
        assertEquals(1, calls("/today_i_am_alive/"));

        // A second request right after the first must not send again. The sleep and idle give a
        // stray request time to reach the log before the count.
        reporter.handleIntent(null);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, calls("/today_i_am_alive/"));
    }

    @Test
    public void storedStatisticFilesAreSentAndOldGzipDropped() throws Exception {
        // Both files sit in the storage root: a plain-text statistic file and an older gzip one.
        File dir = new File(StorageUtils.getStoragePath(""));
        File stats = new File(dir, "stat_1.txt");
        File old = new File(dir, "stat_0.gzip");
        Files.write(stats.toPath(), "page=main;time=3".getBytes(StandardCharsets.UTF_8));
        Files.write(old.toPath(), new byte[]{1, 2, 3});

        // One submit call goes out, and afterwards both the text file and the gzip file are gone.
        Analytics.sendPending();
        waitFor(() -> !stats.exists());
        assertFalse(stats.exists());
        assertFalse(old.exists());
        assertEquals(1, calls("/submit_statistic_file/"));
    }

    @Test
    public void aLoadingPageTheServerOffersShowsOnTheNextStart() throws Exception {
        // The server offers page type 1 with background, ad and brand images, each with its own
        // md5.
        StubServer.get().area(BrowserPaths.class).loadingPage = Json.obj("page_type", 1,
                "image_bg_url", "{base}/home/images/banner1.png", "bg_md5", "bg1",
                "image_ad_url", "{base}/home/images/banner2.png", "ad_md5", "ad1",
                "image_brand_url", "{base}/home/images/category.png", "brand_md5", "brand1");
        // The first start only fetches. The wait covers the three stored image lengths, the page
        // md5 and the home-feed ad info.
        Robolectric.buildActivity(SplashActivity.class).setup();
        AppPreferences prefs = AppPreferences.getInstance();
        waitFor(() -> prefs.getLong("SP_LOADINGPAGE_ADBG_LENGTH", 0) > 0 && prefs.getLong("SP_LOADINGPAGE_AD_LENGTH", 0) > 0
                && prefs.getLong("SP_LOADINGPAGE_BRAND_LENGTH", 0) > 0 && !prefs.getString("LOADING_PAGE_MD5", "").isEmpty()
                && !prefs.getString("SP_ADINFO_HOME_FEED", "").isEmpty());

        // A second start builds the page from what was stored: the ad and brand images and the
        // background.
        Activity next = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNotNull(((ImageView) next.findViewById(R.id.ivLoadingPageAd)).getDrawable());
        assertNotNull(((ImageView) next.findViewById(R.id.ivLoadingPageBrand)).getDrawable());
        assertNotNull(next.findViewById(R.id.llLoadingPageBg).getBackground());
        // the page list (posted) was answered, and the home feed's ad kept
        assertFalse(prefs.getString("LOADING_PAGE_MD5", "").isEmpty());
        assertTrue(prefs.getString("SP_ADINFO_HOME_FEED", "").contains("home_feed"));
    }

    @Test
    public void withNoLoadingPageOfferedTheLauncherShowsNone() throws Exception {
        // The condition waits for both preferences because the launcher's own early write must be
        // overtaken by the server's answer.
        Robolectric.buildActivity(SplashActivity.class).setup();
        // the launcher writes last_showing 3 before the server answers; this start's answer (page_type 0) writes 0
        waitFor(() -> AppPreferences.getInstance().getInt("last_showing", -1) == 0
                && !AppPreferences.getInstance().getBoolean("show_loading", true));
        assertFalse(AppPreferences.getInstance().getBoolean("show_loading", true));
        assertEquals(0, AppPreferences.getInstance().getInt("last_showing", -1));
        // With nothing offered, the next start shows no ad image and no background.
        Activity next = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNull(((ImageView) next.findViewById(R.id.ivLoadingPageAd)).getDrawable());
        assertNull(next.findViewById(R.id.llLoadingPageBg).getBackground());
    }

    /** What the teacher page's live-course entry asks before it opens (an update first when this build is older). */
    @Test
    public void theLauncherLearnsTheLiveCoursesMinimumVersion() throws Exception {
        // A temporary app_update.json with internal_version 2. The stubserver.data property points
        // the server at this directory and is cleared in finally so later tests see the default
        // data.
        File dir = Files.createTempDirectory("update").toFile();
        Files.write(new File(dir, "app_update.json").toPath(),
                "{\"internal_version\":2,\"update_url\":\"{base}/static/apk/toptutor-1.1.apk\"}".getBytes(StandardCharsets.UTF_8));
        System.setProperty("stubserver.data", dir.getPath());
        try {
            assertFalse(AppUpdateHelper.hasNewVersion());
            Robolectric.buildActivity(SplashActivity.class).setup();
            // The splash start fetches the minimum version, after which hasNewVersion turns true.
            waitFor(AppUpdateHelper::hasNewVersion);
            assertTrue(AppUpdateHelper.hasNewVersion());
        } finally {
            System.clearProperty("stubserver.data");
        }
    }

    @Test
    public void compressionCheckUploadsEachListedImageAndWritesItsNewId() throws Exception {
        // Writes a 40×30 PNG, then a list file whose single line pairs id 17 with the image's file
        // URI.
        File image = new File(StorageUtils.getFilePath("q.png"));
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Files.write(new File(StorageUtils.getFilePath("get50recognize.ids")).toPath(),
                ("17 file://" + image.getPath() + "\n").getBytes(StandardCharsets.UTF_8));
        File output = new File(StorageUtils.getExternalDir(RuntimeEnvironment.getApplication()), "output.ids");

        // Flags 0 and start id 1. The service reads the list, uploads the image once and writes
        // output.ids.
        Robolectric.buildService(TestCompressService.class).create().startCommand(0, 1);
        waitFor(() -> output.length() > 0);
        assertEquals("1 17 file://" + image.getPath(), new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8).trim());
        assertEquals(1, calls("/image_search/submit_question_image/"));
    }
}
