/*
 * Plays a video full screen from the URL and title in the intent, and asks first when the device
 * is on mobile data. A local HTTP server on localhost port 8011 answers each request by fetching
 * keyUrl, decoding the reply with Code.DD and Base64, and returning the bytes. onResume starts the
 * server and playback; onPause stops both. A noisy-audio broadcast and loss of audio focus also
 * pause playback.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.toolbox.RequestFuture;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.utils.Code;
import com.obtezo.zuoyeshenqi.afanti.widget.FullscreenVideoLayout;
import com.obtezo.zuoyeshenqi.afanti.widget.FullscreenVideoView;
import com.nanohttpd.protocols.http.NanoHTTPD;
import com.nanohttpd.protocols.http.response.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import unnamed.EventTracker;
import unnamed.FormRequest;
import unnamed.HttpSession;
import unnamed.Logger;
import unnamed.NetworkUtils;
import unnamed.NetworkManager;
import unnamed.ToastUtil;

/**
 * Math video player activity
 */
public class MathVideoPlayerActivity extends BackActionBarActivity {

    private static final String TAG = "MathVideoPlayerActivity";

    private FullscreenVideoLayout videoLayout;
    private Dialog networkDialog;

    private String url;
    private String title;
    private String keyUrl;
    private String duration;

    private LocalVideoServer server;
    private IntentFilter noisyFilter;
    private AudioNoisyReceiver noisyReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature works only before content is set, so the window setup comes before
        // super.onCreate and findViewById.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);

        hideActionBar();
        this.title = getIntent().getStringExtra("TITLE");
        url = getIntent().getStringExtra("URL");
        keyUrl = getIntent().getStringExtra("KEY_URL");
        duration = getIntent().getStringExtra("DURATION");
        Logger.logDebug(TAG, "duration " + duration);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        videoLayout = (FullscreenVideoLayout) findViewById(R.id.videoview);
        videoLayout.setActivity(this);
        videoLayout.setTitle(title);
        videoLayout.setShouldAutoplay(true);
        // The "mm:ss" duration string is turned into milliseconds before it is handed to the
        // layout.
        videoLayout.setDuration(parseDuration(duration));
        videoLayout.setLooping(false);
        videoLayout.setAudioFocusChangeListener(new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int i) {
                if (i == AudioManager.AUDIOFOCUS_LOSS) {
                    Logger.logDebug(TAG, "audio focus change.");
                    pausePlayback();
                    // Losing focus pauses now and posts the layout's stop runnable to run 30
                    // seconds later, on a Handler tied to this thread.
                    new Handler().postDelayed(videoLayout.getStopPlayRunnable(), TimeUnit.SECONDS.toMillis(30));
                }
            }
        });

        // Created here but not started; resumePlayback starts it.
        server = new LocalVideoServer(8011);
        // Creates noisyFilter and noisyReceiver, which onResume and onPause use again.
        registerNoisyReceiver();
        checkNetworkAndPlay();
    }

    /**
     * 解析时长，格式为 mm:ss
     * @return 返回时长，本活动单位为毫秒
     */
    private long parseDuration(String duration) {
        // For example, '12:30' gives (12*60 + 30) * 1000 = 750000 ms. Empty input or any part
        // count other than two gives 0. A part that is not a number makes Long.valueOf throw.
        if (!TextUtils.isEmpty(duration)) {
            String[] time = duration.split(":");
            if (time != null && time.length == 2) {
                long mins = Long.valueOf(time[0].trim()) * 60;
                return (mins + Long.valueOf(time[1].trim())) * 1000;
            }
        }
        return 0l;
    }

    /**
     * 加载视频
     */
    private void loadVideo() {
        // Nothing loads unless both url and keyUrl were passed. An IOException from setVideoURI is
        // only logged.
        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(keyUrl)) {
            Uri uri = Uri.parse(url);
            try {
                videoLayout.setVideoURI(uri);
            } catch (IOException e) {
                Logger.logVerbose(TAG, "" + e);
            }
        }
    }

    private void checkNetworkAndPlay() {
        // With no connection, only a toast shows and nothing plays. On Wi-Fi the video loads at
        // once. On mobile data the user must agree in the dialog first. Any other connection type
        // does nothing.
        if (!NetworkUtils.isNetworkConnected()) {
            ToastUtil.showShort("请检查网络");
        }else {
            if (NetworkUtils.isWifiConnected()) {
                loadVideo();
            } else if (NetworkUtils.isMobileConnected()) {
                showNetworkDialog();
                networkDialog.show();
            }
        }
    }

    /**
     * 创建非Wifi网络提示对话框
     */
    private void showNetworkDialog() {
        // Built again on each call. Disagree dismisses it and closes the activity; agree dismisses
        // it and loads the video.
        networkDialog = new Dialog(this);
        networkDialog.setContentView(R.layout.dialog_net_status);
        ((TextView) networkDialog.findViewById(R.id.tv_disagree)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                networkDialog.dismiss();
                finish();
            }
        });

        ((TextView) networkDialog.findViewById(R.id.tv_agree)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                networkDialog.dismiss();
                loadVideo();
            }
        });
    }

    @Override
    public void onResume() {
        registerReceiver(noisyReceiver, noisyFilter);
        super.onResume();
        resumePlayback();
    }

    private void resumePlayback() {
        if (server != null) {
            // An IOException from start, such as failing to bind port 8011, is ignored and the
            // video still resumes.
            try {
                server.start();
            } catch (IOException e) {
            }
        }

        // Only a PAUSED video is started again; other states are left alone.
        if (videoLayout != null && videoLayout.getCurrentState() == FullscreenVideoView.State.PAUSED) {
            videoLayout.start();
        }
    }

    @Override
    public void onPause() {
        unregisterReceiver(noisyReceiver);
        super.onPause();
        pausePlayback();
    }

    private void pausePlayback() {
        if (server != null) {
            // The server stops while the screen is paused, and resumePlayback starts it again.
            server.stop();
        }

        // Only a STARTED video is paused.
        if (videoLayout != null && videoLayout.getCurrentState() == FullscreenVideoView.State.STARTED) {
            videoLayout.pause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (videoLayout != null) {
            videoLayout.release();
        }
    }

    class LocalVideoServer extends NanoHTTPD {

        public LocalVideoServer(int port) {
            super("localhost", port);
        }

        /**
         * Blocks this server thread on future.get() until the request to keyUrl succeeds or fails.
         * The reply is trimmed, passed through Code.DD and Base64-decoded, and the play event is
         * tracked only on success. On any failure decoded stays null, and the response is built
         * from that null.
         */
        @Override
        protected Response serve(HttpSession session) {
            byte[] decoded = null;
            RequestFuture<String> future = RequestFuture.newFuture();
            FormRequest request = new FormRequest.Builder()
                    .setUrl(keyUrl)
                    .setMethod(Request.Method.GET)
                    .setListener(future)
                    .setErrorListener(future)
                    .build();
            NetworkManager.getInstance().addRequest(request);
            try {
                String ret = future.get();
                Code code = new Code();
                decoded = Base64.decode(code.DD(ret.trim()), Base64.DEFAULT);
                EventTracker.trackEvent("onion_math_play", MathVideoPlayerActivity.this);
            } catch (Exception e) {
                Logger.logVerbose(TAG, "error " + e);
            }
            return Response.newFixedLengthResponse(decoded);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_math_video_player;
    }

    private void registerNoisyReceiver() {
        noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        noisyReceiver = new AudioNoisyReceiver();
        registerReceiver(noisyReceiver, noisyFilter);
    }


    /**
     * Pauses playback and stops the server when audio output becomes noisy, as when headphones are
     * unplugged.
     */
    class AudioNoisyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                pausePlayback();
            }
        }
    }
}
