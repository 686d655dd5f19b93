/*
 * Runs DownLoadService with the default time zone shifted so the local hour is night or day, and
 * with the StubServer reading its data from a temp directory named by the stubserver.data
 * property. A night run on Wi-Fi should store the forced update's fields in the download_sp
 * preferences and download the package. MainActivity then shows the update dialog, and its button
 * starts a VIEW Intent on the downloaded file. tearDown restores the time zone and clears the
 * property so later tests see the defaults.
 */
package com.obtezo.zuoyeshenqi.afanti.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.MainActivity;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.StubServer;
import unnamed.UpdateDownloader;

/** The night update check: a newer forced version found by DownLoadService is downloaded and offered on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    /**
     * The request path searched for in the server log to tell whether the service checked for an
     * update.
     */
    private static final String UPDATE_PATH = "/white_board/appointment/student/versions/a/";
    /**
     * The default zone is captured when each test instance is created, so tearDown can undo
     * localHour.
     */
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * The preferences the service writes a found update into, read back by the assertions.
     */
    private SharedPreferences download;

    @Before
    public void setUp() {
        StubServer.start().reset();
        UserInfo.getInstance().checkInstallId(RuntimeEnvironment.getApplication());
        download = RuntimeEnvironment.getApplication().getSharedPreferences("download_sp", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        System.clearProperty("stubserver.data");
    }

    /** Moves the local clock to the given hour (the service reads Calendar's hour of day). */
    private static void localHour(int hour) {
        // Current UTC hour from epoch millis. An offset of (hour - utcHour) hours puts local time
        // at the wanted hour: UTC 10 and wanted 2 give -8 h, so 10:xx UTC reads as 02:xx locally.
        // The minutes don't change, so the hour holds only until the next UTC hour begins.
        int utcHour = (int) ((System.currentTimeMillis() / 3600000L) % 24);
        TimeZone.setDefault(new SimpleTimeZone((hour - utcHour) * 3600000, "test"));
    }

    /** Server data whose app_update.json offers internal version 2 (this build is 1), forced. */
    private static void newerVersionOnServer() throws Exception {
        File dir = Files.createTempDirectory("update").toFile();
        // The update_url keeps its {base} placeholder as written. The test only checks that the
        // stored URL ends with the package path.
        Files.write(new File(dir, "app_update.json").toPath(), ("{\"version\":\"1.1\",\"internal_version\":2,"
                + "\"update_url\":\"{base}/static/apk/toptutor-1.1.apk\",\"need_confirm\":0,\"front_or_back\":2,"
                + "\"message_title\":\"发现新版本\",\"message_content\":\"修复了一些问题\",\"button_content\":\"立即更新\","
                + "\"time\":\"18:00\"}").getBytes(StandardCharsets.UTF_8));
        // Points the server at this directory for its data until tearDown clears the property.
        System.setProperty("stubserver.data", dir.getPath());
    }

    private static void runService() throws InterruptedException {
        // Creates the service and starts it with flags 0 and start id 1, then idles the looper for
        // a fixed three seconds. It does not poll for a condition, because the daytime case has
        // nothing to wait for.
        Robolectric.buildService(DownLoadService.class).create().startCommand(0, 1);
        long deadline = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void forcedUpdateFoundAtNightIsOfferedOnTheMainScreen() throws Exception {
        newerVersionOnServer();
        localHour(2);
        // on Wi-Fi: the night download waits for it
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        runService();

        // The forced flag, version 2 and the package URL are stored for the main screen to use.
        assertTrue(download.getBoolean("force", false));
        assertEquals(2, download.getInt("internal_version", 0));
        assertTrue(download.getString("apk_url", "").endsWith("/static/apk/toptutor-1.1.apk"));

        // MainActivity is built only after the service has stored the update; getLatestDialog
        // returns the dialog shown last.
        Robolectric.buildActivity(MainActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("发现新版本", ((TextView) dialog.findViewById(R.id.tv_title_updatedialog)).getText().toString());
        assertEquals("立即更新", ((TextView) dialog.findViewById(R.id.btn_updatedialog)).getText().toString());
        // front_or_back 2: the update can't be closed
        assertEquals(View.GONE, dialog.findViewById(R.id.iv_update_close).getVisibility());

        // the package was downloaded at night: the button installs it
        long deadline = System.currentTimeMillis() + 10000;
        while (!UpdateDownloader.isDownloaded() && System.currentTimeMillis() < deadline) Thread.sleep(20);
        dialog.findViewById(R.id.btn_updatedialog).performClick();
        // The install launch is recorded on the application's shadow, so it is read there and not
        // from an activity.
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The server's Content-Length for the package URL must equal the local file's size, so the
        // whole package was written and not only part of it.
        long served = new URL(download.getString("apk_url", "")).openConnection().getContentLengthLong();
        assertTrue(served > 0);
        assertEquals(served, new File(install.getData().getPath()).length());
    }

    @Test
    public void noCheckByDayAndNothingStoredWhenUpToDate() throws Exception {
        newerVersionOnServer();
        // At 14:00 local time the service sends no update request, even though a newer version is
        // on the server.
        localHour(14);
        runService();
        assertFalse(StubServer.get().log().toString().contains(UPDATE_PATH));

        // Clearing the property returns the server to its default data, which has nothing newer.
        // At 3:00 local time the request is made, but no update fields are stored.
        System.clearProperty("stubserver.data");
        localHour(3);
        runService();
        assertTrue(StubServer.get().log().toString().contains(UPDATE_PATH));
        assertFalse(download.contains("force"));
    }
}
