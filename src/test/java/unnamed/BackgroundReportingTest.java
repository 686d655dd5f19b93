package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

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

import stubserver.StubServer;

/** Background jobs: the daily alive report, stored statistic files, the loading-page settings and home ad, the compression check. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundReportingTest {

    @Before
    public void setUp() {
        StubServer.start().reset();
        UserInfo.getInstance().checkInstallId(RuntimeEnvironment.getApplication());
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        while (!done.call() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static int calls(String path) {
        int n = 0;
        for (String line : StubServer.get().log()) {
            if (line.contains(path)) n++;
        }
        return n;
    }

    @Test
    public void aliveIsReportedOncePerTwelveHours() throws Exception {
        AliveReporter reporter = AliveReporter.getInstance(RuntimeEnvironment.getApplication());
        reporter.lastSendTime = -1L; // read again from this run's (empty) preferences
        reporter.handleIntent(null);
        waitFor(() -> reporter.lastSendTime > System.currentTimeMillis() - 60000);
        assertEquals(1, calls("/today_i_am_alive/"));

        reporter.handleIntent(null);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, calls("/today_i_am_alive/"));
    }

    @Test
    public void storedStatisticFilesAreSentAndOldGzipDropped() throws Exception {
        File dir = new File(StorageUtils.getStoragePath(""));
        File stats = new File(dir, "stat_1.txt");
        File old = new File(dir, "stat_0.gzip");
        Files.write(stats.toPath(), "page=main;time=3".getBytes(StandardCharsets.UTF_8));
        Files.write(old.toPath(), new byte[]{1, 2, 3});

        Analytics.sendPending();
        waitFor(() -> !stats.exists());
        assertFalse(stats.exists());
        assertFalse(old.exists());
        assertEquals(1, calls("/submit_statistic_file/"));
    }

    @Test
    public void noLoadingPageOfferedAndHomeAdKept() throws Exception {
        new LoadingPageChecker().start3();
        new LoadingPagesInflater();
        waitFor(() -> AppPreferences.getInstance().hasKey("last_showing")
                && !AppPreferences.getInstance().getString("SP_ADINFO_HOME_FEED", "").isEmpty());

        assertFalse(AppPreferences.getInstance().getBoolean("show_loading", true));
        assertEquals(0, AppPreferences.getInstance().getInt("last_showing", -1));
        assertTrue(AppPreferences.getInstance().getString("SP_ADINFO_HOME_FEED", "").contains("home_feed"));
        assertTrue(StubServer.get().called("/system/get_loading_pages/"));
    }

    @Test
    public void compressionCheckUploadsEachListedImageAndWritesItsNewId() throws Exception {
        File image = new File(StorageUtils.getFilePath("q.png"));
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Files.write(new File(StorageUtils.getFilePath("get50recognize.ids")).toPath(),
                ("17 file://" + image.getPath() + "\n").getBytes(StandardCharsets.UTF_8));
        File output = new File(StorageUtils.getExternalDir(RuntimeEnvironment.getApplication()), "output.ids");

        Robolectric.buildService(TestCompressService.class).create().startCommand(0, 1);
        waitFor(() -> output.length() > 0);
        assertEquals("1 17 file://" + image.getPath(), new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8).trim());
        assertEquals(1, calls("/image_search/submit_question_image/"));
    }
}
