/*
 * Robolectric tests drive the device-check screen with taps and read back its views, toasts and
 * audio output. Before each test, setUp starts and resets the stub server and checks the install
 * id. The first test runs each check on a device without a front camera or microphone permission.
 * It then builds a fresh activity after the shadows add both. The second test feeds scripted
 * microphone data and records what is played.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.toptutor.UserTaps;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import stubserver.StubServer;

/** Device check before class: network latency against the server, the front camera, the microphone permission. */
@RunWith(RobolectricTestRunner.class)
public class DeviceDetectionTest {

    @Before
    public void setUp() {
        StubServer.start().reset();
        UserInfo.getInstance().checkInstallId(RuntimeEnvironment.getApplication());
    }

    /**
     * Reads the title view of the custom toast layout, so it throws if no toast has been shown.
     */
    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.title_tv)).getText().toString();
    }

    @Test
    public void networkCameraAndMicrophoneChecks() throws Exception {
        DeviceDetectionActivity activity = Robolectric.buildActivity(DeviceDetectionActivity.class).setup().get();
        TextView network = (TextView) activity.findViewById(R.id.tv_network_text);
        UserTaps.tap(activity.findViewById(R.id.iv_wifi));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_network).getVisibility());
        // Polls for up to ten seconds. Idling the main looper lets posted results reach the view,
        // and the 20 ms sleep lets the check's background work finish.
        long deadline = System.currentTimeMillis() + 10000;
        while (network.getText().toString().startsWith("网络检测中") && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The text must show a latency range in whole milliseconds; the message argument prints
        // the actual text on failure.
        assertTrue(network.getText().toString(), network.getText().toString().matches("网络正常：\\d+ms - \\d+ms，网络状态良好"));
        // tapping the result closes it
        UserTaps.tap(activity.findViewById(R.id.rl_network));
        assertFalse(network.isShown());

        // no camera and no microphone permission on this device
        UserTaps.tap(activity.findViewById(R.id.iv_camera));
        // With no camera info registered, the camera tap is expected to toast instead of opening a
        // preview.
        assertEquals("没有检测到前置摄像头", toast());
        UserTaps.tap(activity.findViewById(R.id.iv_record));
        assertEquals("请前往\"设置\"-\"应用管理\"打开阿凡题的声音权限", toast());
        // Without the permission, the sound panel stays hidden after the toast.
        assertEquals(View.GONE, activity.findViewById(R.id.rl_record).getVisibility());

        // a device with a front camera and the permission granted
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Camera id 0 is registered as front-facing. This and the permission grant come before the
        // new activity is built, so that it sees them.
        ShadowCamera.addCameraInfo(0, front);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity = Robolectric.buildActivity(DeviceDetectionActivity.class).setup().get();
        View preview = activity.findViewById(R.id.sv_camera);
        assertFalse(preview.isShown());
        UserTaps.tap(activity.findViewById(R.id.iv_camera));
        assertTrue(preview.isShown());
        // 返回 closes the camera panel with its preview
        UserTaps.tap(activity.findViewById(R.id.iv_camera_back));
        assertFalse(preview.isShown());
        UserTaps.tap(activity.findViewById(R.id.iv_record));
        View loudest = activity.findViewById(R.id.v_volume_6);
        // The sixth volume bar being shown with nonzero height means the meter is laid out and
        // displayed.
        assertTrue(loudest.isShown() && loudest.getHeight() > 0);
        // tapping the sound panel ends the check
        UserTaps.tap(activity.findViewById(R.id.rl_record));
        assertEquals(View.GONE, activity.findViewById(R.id.rl_record).getVisibility());
    }

    /** The sound check with a headset plugged in: three spoken buffers, each played back once, then silence. */
    @Test
    public void soundCheckPlaysEachSpokenBufferOnce() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
        // A one-element array lets the anonymous source count its reads.
        int[] spoken = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // The first three reads fill the buffer with 1, 2 and 3, and every later read with
                // 0. A buffer's first byte therefore tells which read it came from.
                Arrays.fill(data, offset, offset + size, (byte) (spoken[0] < 3 ? ++spoken[0] : 0));
                return size;
            }
        });
        List<Byte> played = new ArrayList<>();
        // The listener runs on the thread writing to the track, hence the lock around the shared
        // list.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            synchronized (played) {
                played.add(data[0]);
            }
        });
        DeviceDetectionActivity activity = Robolectric.buildActivity(DeviceDetectionActivity.class).setup().get();
        UserTaps.tap(activity.findViewById(R.id.iv_record));
        // Gives the record and playback threads a second to run before the panel is closed.
        Thread.sleep(1000);
        UserTaps.tap(activity.findViewById(R.id.rl_record));
        synchronized (played) {
            assertFalse(played.isEmpty());
            // Equal set and list sizes mean no first byte repeats. Each spoken buffer is written
            // at most once, and at most one silent buffer is written.
            assertEquals("buffers written", new HashSet<>(played).size(), played.size());
        }
    }
}
