/*
 * Runs a device check screen with three separate tests: a microphone loopback that records 8 kHz
 * mono 16-bit audio, shows its level on six bars and plays it back through a headset; a network
 * probe that times one request; and a front camera preview. Tapping an icon opens the matching
 * panel, provided recording permission or a front camera is present, and tapping the record or
 * network panel closes it again. Audio runs on two worker threads that share playQueue and the
 * recording flag, while headsetReceiver keeps headsetConnected current. The camera opens once its
 * preview surface exists and is released in onPause.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.PermissionChecker;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;

import java.util.LinkedList;
import java.util.Random;

import unnamed.GenericVolleyListener;
import unnamed.NetworkManager2;
import unnamed.AppLog;
import unnamed.ResUtils;
import unnamed.ScreenUtils2;
import unnamed.ToastUtils;

public class DeviceDetectionActivity extends BackActionBarActivity implements Camera.PreviewCallback,
        SurfaceHolder.Callback, View.OnClickListener {
    private static final String TAG = "DeviceDetectionActivity";
    private ImageView recordIcon;
    private ImageView wifiIcon;
    private ImageView cameraIcon;

    private RelativeLayout networkLayout;
    private TextView networkText;

    private RelativeLayout recordLayout;
    private View volumeBar1;
    private View volumeBar2;
    private View volumeBar3;
    private View volumeBar4;
    private View volumeBar5;
    private View volumeBar6;
    private AudioRecord audioRecord;
    private AudioTrack audioTrack;
    private byte[] recordBuffer;
    private byte[] playBuffer;
    protected int recordBufferSize;
    private int playBufferSize;
    /**
     * Hands recorded chunks from the recording thread to the playback thread; the recorder keeps
     * at most two chunks waiting so playback stays close behind the microphone.
     */
    private LinkedList<byte[]> playQueue;
    private Thread recordThread;
    private Thread playThread;
    /**
     * Gate for the loopback, read on every pass of both audio threads; set from the wired headset
     * state in onCreate and afterwards from headsetReceiver broadcasts.
     */
    private boolean headsetConnected;
    /**
     * Loop condition for both audio threads; it starts true, initAudio sets it true again before
     * each run and stopAudio clears it, and onDestroy reads it to decide whether to stop audio.
     */
    private boolean recording = true;

    private RelativeLayout cameraLayout;
    private ImageView cameraBackIcon;
    private SurfaceView cameraPreview;

    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setActionBarAsBack("设备检测");

        recordIcon = (ImageView) findViewById(R.id.iv_record);
        wifiIcon = (ImageView) findViewById(R.id.iv_wifi);
        cameraIcon = (ImageView) findViewById(R.id.iv_camera);

        networkLayout = (RelativeLayout) findViewById(R.id.rl_network);
        networkText = (TextView) findViewById(R.id.tv_network_text);

        recordLayout = (RelativeLayout) findViewById(R.id.rl_record);
        volumeBar1 = findViewById(R.id.v_volume_1);
        volumeBar2 = findViewById(R.id.v_volume_2);
        volumeBar3 = findViewById(R.id.v_volume_3);
        volumeBar4 = findViewById(R.id.v_volume_4);
        volumeBar5 = findViewById(R.id.v_volume_5);
        volumeBar6 = findViewById(R.id.v_volume_6);

        cameraLayout = (RelativeLayout) findViewById(R.id.rl_camera);
        cameraBackIcon = (ImageView) findViewById(R.id.iv_camera_back);

        recordIcon.setOnClickListener(this);
        wifiIcon.setOnClickListener(this);
        cameraIcon.setOnClickListener(this);
        networkLayout.setOnClickListener(this);
        recordLayout.setOnClickListener(this);
        cameraBackIcon.setOnClickListener(this);

        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Only the wired headset is checked here; a Bluetooth headset is picked up only through
        // later broadcasts.
        headsetConnected = am.isWiredHeadsetOn();

        // Decides both whether the camera panel can be shown and whether surfaceCreated opens the
        // camera.
        hasFrontCamera = ScreenUtils2.hasFrontCamera();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_device_detection;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_record:
                // Each successful tap builds a new recorder, player and thread pair; tapping
                // rl_record later stops them through the recording flag.
                if (hasRecordPermission()) {
                    recordLayout.setVisibility(View.VISIBLE);
                    initAudio();
                    startAudioThreads();
                } else {
                    ToastUtils.showShortToast("请前往\"设置\"-\"应用管理\"打开阿凡题的声音权限");
                }
                break;
            case R.id.iv_wifi:
                checkNetwork();
                break;
            case R.id.iv_camera:
                // The tap only shows the panel; opening the camera is driven by the surface
                // callbacks and onResume.
                if (hasFrontCamera) {
                    cameraLayout.setVisibility(View.VISIBLE);
                } else {
                    ToastUtils.showShortToast("没有检测到前置摄像头");
                }
                break;
            case R.id.iv_camera_back:
                cameraLayout.setVisibility(View.GONE);
                break;
            case R.id.rl_record:
                stopAudio();
                recordLayout.setVisibility(View.GONE);
                break;
            case R.id.rl_network:
                networkLayout.setVisibility(View.GONE);
                break;
        }
    }

    private void initAudio() {
        recording = true;
        // getMinBufferSize gives the smallest buffer in bytes the device accepts for 8000 Hz mono
        // 16-bit PCM; the recorder uses it both as its internal buffer and as the size of each
        // read, so each chunk holds half that many samples.
        recordBufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
                AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, recordBufferSize);
        recordBuffer = new byte[recordBufferSize];
        playQueue = new LinkedList<byte[]>();

        playBufferSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT, playBufferSize, AudioTrack.MODE_STREAM);
        playBuffer = new byte[playBufferSize];
    }

    /**
     * Must follow initAudio, because both runnables use the audioRecord, audioTrack and playQueue
     * it creates.
     */
    private void startAudioThreads() {
        recordThread = new Thread(new RecordingRunnable());
        playThread = new Thread(new PlaybackRunnable());
        recordThread.start();
        playThread.start();
    }

    public void stopAudio() {
        try {
            // Clearing the flag first lets both thread loops end after their current pass; the
            // native objects are then stopped and dropped, and the next tap on iv_record creates
            // new ones.
            recording = false;
            if (audioRecord != null) {
                audioRecord.stop();
                audioRecord = null;
            }
            if (audioTrack != null) {
                audioTrack.stop();
                audioTrack = null;
            }
        } catch (Exception ex) {
            AppLog.logVerbose(TAG, ex.getMessage());
        }
    }

    /**
     * Resets all six bars to grey, then lights them green cumulatively in steps of 16: a volume of
     * 60 lights bars 1 to 4, since 60 exceeds 0, 16, 32 and 48 but not 64. Posted to the UI thread
     * because the recording thread calls it.
     */
    private void updateVolumeBars(final int volume) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                volumeBar1.setBackgroundColor(ResUtils.getColor(R.color.talking_grey));
                volumeBar2.setBackgroundColor(ResUtils.getColor(R.color.talking_grey));
                volumeBar3.setBackgroundColor(ResUtils.getColor(R.color.talking_grey));
                volumeBar4.setBackgroundColor(ResUtils.getColor(R.color.talking_grey));
                volumeBar5.setBackgroundColor(ResUtils.getColor(R.color.talking_grey));
                volumeBar6.setBackgroundColor(ResUtils.getColor(R.color.talking_grey));

                if (volume > 0) {
                    volumeBar1.setBackgroundColor(ResUtils.getColor(R.color.talking_green));
                }
                if (volume > 16) {
                    volumeBar2.setBackgroundColor(ResUtils.getColor(R.color.talking_green));
                }
                if (volume > 32) {
                    volumeBar3.setBackgroundColor(ResUtils.getColor(R.color.talking_green));
                }
                if (volume > 48) {
                    volumeBar4.setBackgroundColor(ResUtils.getColor(R.color.talking_green));
                }
                if (volume > 64) {
                    volumeBar5.setBackgroundColor(ResUtils.getColor(R.color.talking_green));
                }
                if (volume > 80) {
                    volumeBar6.setBackgroundColor(ResUtils.getColor(R.color.talking_green));
                }
            }
        });
    }

    // Mean amplitude of the 16-bit little-endian samples, expressed in decibels
    private double computeVolumeDb(byte buffer[]) {
        double sum = 0.0;
        // Steps two bytes per sample, so the buffer length is expected to be even for the read at
        // i + 1 to stay in range.
        for (int i = 0; i < buffer.length; i += 2) {
            // Little-endian assembly: bytes 0x10 then 0x02 give 0x0210 = 528.
            int sample = (0xff & buffer[i]) + ((0xff & buffer[i + 1]) << 8);
            // Values of 32768 and above are negative in two's complement and are folded to a
            // magnitude: 0xFFFF (-1) becomes 0 and 0x8000 (-32768) becomes 32767.
            if (sample >= 32768) {
                sample = 65535 - sample;
            }
            sum += Math.abs(sample);
        }
        // Dividing by the sample count (half the byte count) gives the mean magnitude: samples
        // all of magnitude 1000 give 1000, and 20 * log10(1001) is about 60. The +1 keeps silence
        // at 0 instead of negative infinity.
        return 20 * Math.log10((sum / (buffer.length / 2)) + 1);
    }

    /**
     * Reads chunk after chunk while recording is true. A chunk counts as sound only when its first
     * byte is nonzero; such chunks, while a headset is connected, update the bars and are queued
     * for playback, and otherwise the thread sleeps 100 ms before reading again.
     */
    class RecordingRunnable implements Runnable {
        @Override
        public void run() {
            try {
                audioRecord.startRecording();
                while (recording) {
                    audioRecord.read(recordBuffer, 0, recordBufferSize);
                    boolean hasSound = recordBuffer.length > 0 && recordBuffer[0] != 0;
                    if (hasSound && headsetConnected) {
                        // recordBuffer is reused by the next read, so the queued chunk has to be a
                        // copy.
                        byte[] dataClone = recordBuffer.clone();
                        int volume = (int) computeVolumeDb(dataClone);
                        updateVolumeBars(volume);
                        // Dropping the oldest chunk when two are already waiting caps the backlog
                        // at two chunks.
                        if (playQueue.size() >= 2) playQueue.removeFirst();
                        playQueue.add(dataClone);
                    } else {
                        Thread.sleep(100);
                    }
                }
            } catch (Exception ex) {
                AppLog.logVerbose(TAG, ex.getMessage());
            }
        }
    }

    /**
     * Starts the track, then while recording is true writes the oldest queued chunk, or sleeps 100
     * ms when the queue is empty or no headset is connected. An exception inside one pass is
     * printed and the loop goes on; the outer catch only handles failures from play() or outside
     * the loop body.
     */
    class PlaybackRunnable implements Runnable {
        @Override
        public void run() {
            try {
                audioTrack.play();
                while (recording) {
                    try {
                        if (playQueue.size() > 0 && headsetConnected) {
                            playBuffer = playQueue.removeFirst();
                            byte[] dataClone = playBuffer.clone();
                            audioTrack.write(dataClone, 0, dataClone.length);
                        } else {
                            Thread.sleep(100);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception ex) {
                AppLog.logVerbose(TAG, ex.getMessage());
            }
        }
    }

    /**
     * One receiver serves both filters: a Bluetooth headset change re-reads the headset profile
     * state, with any state other than 0 (disconnected) counting as connected, and a wired plug
     * event uses its state extra, where nonzero means plugged in. Both audio threads see the new
     * value on their next pass.
     */
    private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                // getProfileConnectionState needs API 14, so older devices keep the previous
                // value.
                if (Build.VERSION.SDK_INT >= 14) {
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    headsetConnected = bluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET) != 0;
                }
            } else if (AudioManager.ACTION_HEADSET_PLUG.equals(action)) {
                if (intent.hasExtra("state")) {
                    headsetConnected = intent.getIntExtra("state", 0) != 0;
                }
            }
        }
    };
    IntentFilter headsetFilter;
    IntentFilter bluetoothFilter;

    /**
     * Called from every onResume; the same receiver is registered once per filter, and a single
     * unregisterReceiver in onDestroy removes both.
     */
    private void registerHeadsetReceivers() {
        headsetFilter = new IntentFilter();
        headsetFilter.addAction(AudioManager.ACTION_HEADSET_PLUG);
        registerReceiver(headsetReceiver, headsetFilter);
        bluetoothFilter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        registerReceiver(headsetReceiver, bluetoothFilter);
    }

    public boolean hasRecordPermission() {
        if (PermissionChecker.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    /**
     * Shows the network panel with a progress text and measures the time from this call to the
     * success callback.
     */
    private void checkNetwork() {
        networkLayout.setVisibility(View.VISIBLE);
        networkText.setText("网络检测中...");
        final long startTime = System.currentTimeMillis();
        NetworkManager2.getInstance().checkAppointment(new GenericVolleyListener<String>() {
            @Override
            public void onFailure(VolleyError error) {
                networkText.setText("无网络链接");
            }

            @Override
            public void onSuccess(String response) {
                long techDelay = System.currentTimeMillis() - startTime;
                // The lower figure shown is the measured time minus a random 1 to 10 ms, clamped
                // to at least 1: a 250 ms round trip is shown as a range from somewhere between
                // 240 and 249 ms up to 250 ms.
                long delay = techDelay - new Random().nextInt(10) - 1;
                if (delay <= 0) {
                    delay = 1;
                }
                String resultText = "";
                // Round trips under 1000 ms get the good-network text, and slower ones get the
                // poor-network text.
                if (techDelay < 1000) {
                    resultText = "网络正常：" + delay + "ms - " + techDelay + "ms，网络状态良好";
                } else {
                    resultText = "网络延迟：" + delay + "ms - " + techDelay + "ms，网络状态较差，且不太稳定";
                }
                networkText.setText(resultText);
            }
        });
    }

    /**
     * Stays true until onCreate overwrites it with the device check.
     */
    private boolean hasFrontCamera = true;
    SurfaceHolder surfaceHolder;
    Camera camera;
    Camera.Parameters cameraParameters;
    /**
     * cameraOpened marks a live Camera and cameraSurfaceReady marks that surfaceCreated has run
     * without a following surfaceDestroyed; together they keep openCamera from running twice.
     */
    private boolean cameraOpened;
    private boolean cameraSurfaceReady;
    private int previewWidth = 320;
    private int previewHeight = 240;

    /**
     * Opens the front camera, configures it and starts the preview into surfaceHolder, which must
     * already be set. Any exception is swallowed and leaves cameraOpened false, so the next
     * onResume with a ready surface tries again.
     */
    private void openCamera() {
        try {
            camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
            cameraParameters = camera.getParameters();
            cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            cameraParameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
            cameraParameters.setSceneMode(Camera.Parameters.WHITE_BALANCE_AUTO);
            cameraParameters.setPreviewFormat(ImageFormat.YV12);
            cameraParameters.setPictureSize(previewWidth, previewHeight);
            cameraParameters.setPreviewSize(previewWidth, previewHeight);

            camera.setParameters(cameraParameters);

            configureCameraOrientation(this, Camera.CameraInfo.CAMERA_FACING_FRONT, camera);
            // YV12 takes 12 bits per pixel, so one 320x240 frame needs 320 * 240 * 3 / 2 = 115200
            // bytes.
            byte[] callbackBuffer = new byte[previewWidth * previewHeight * 3 / 2];
            camera.addCallbackBuffer(callbackBuffer);
            camera.setPreviewCallback(this);
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
            cameraOpened = true;
        } catch (Exception ex) {
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            if (hasFrontCamera) {
                this.surfaceHolder = holder;
                // The flag is set before opening, so a second surfaceCreated does not open the
                // camera again.
                if (!cameraSurfaceReady && !cameraOpened) {
                    cameraSurfaceReady = true;
                    openCamera();
                }
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the flag is cleared here; the camera itself is released in onPause.
        cameraSurfaceReady = false;
    }

    /**
     * Maps the display's Surface rotation constant to degrees, and any other value counts as 0.
     */
    public int getDisplayRotation(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                return 0;
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
        }
        return 0;
    }

    /**
     * Front camera: adds the display rotation to the sensor orientation, then negates the sum mod
     * 360 to offset the mirrored preview, so sensor 270 at rotation 0 gives (360 - 270) % 360 =
     * 90. Back camera: subtracts the rotation, so sensor 90 at rotation 90 gives 0.
     */
    private void configureCameraOrientation(Activity activity, int cameraId, Camera camera) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);
        int degrees = getDisplayRotation(activity);
        int displayOrientation;
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            displayOrientation = (cameraInfo.orientation + degrees) % 360;
            displayOrientation = (360 - displayOrientation) % 360;
        } else {
            displayOrientation = (cameraInfo.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(displayOrientation);
    }

    private void releaseCamera() {
        if (camera != null) {
            // The preview callback is cleared before stopping so that no frame reaches this
            // activity after release; the method does nothing when no camera is open.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
            cameraOpened = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        registerHeadsetReceivers();
        cameraPreview = (SurfaceView) findViewById(R.id.sv_camera);
        surfaceHolder = cameraPreview.getHolder();
        if (Build.VERSION.SDK_INT < 11) {
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        // If the surface survived a pause, surfaceCreated won't fire again, so the camera is
        // reopened here; otherwise the callback is added and surfaceCreated opens it once the
        // surface exists.
        if (cameraSurfaceReady && !cameraOpened) {
            openCamera();
        } else {
            surfaceHolder.addCallback(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseCamera();
        // A surface that still exists keeps its callback so that surfaceDestroyed can clear the
        // flag; otherwise the callback is removed, and onResume adds it again.
        if (!cameraSurfaceReady) {
            cameraPreview = (SurfaceView) findViewById(R.id.sv_camera);
            surfaceHolder = cameraPreview.getHolder();
            surfaceHolder.removeCallback(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (headsetReceiver != null) {
                // recording starts as true, so stopAudio also runs when audio was never started,
                // and its null checks make that a no-op.
                if (recording) stopAudio();
                unregisterReceiver(headsetReceiver);
            }
        } catch (Exception ex) {
        }
    }
}
