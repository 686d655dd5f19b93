/*
 * Wraps one process-wide Agora RtcEngine for voice and video calls. init creates the engine once
 * with audio-only communication settings. The channel, mute, speaker and video methods then pass
 * straight to the engine, and each does nothing while the engine is still null. Engine callbacks
 * arrive in rtcEventHandler, which reposts each one through mainHandler to the single listener set
 * with setEventListener, so the listener runs on the Handler's thread. The running and calling
 * flags are plain shared state that callers set; this class never changes them itself.
 */
package unnamed;

import android.os.Handler;
import android.view.SurfaceView;

import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;

public class AgoraRtcManager {

    /**
     * Stays null until init runs. Every wrapper method checks it, so calls made before init are
     * silently ignored rather than failing.
     */
    private RtcEngine rtcEngine;
    private IRtcEngineEventHandler eventListener; // 提供给上层界面使用的监听器
    /**
     * The same value is given to RtcEngine.create and is also passed as the first argument of
     * every joinChannel call.
     */
    private String appId = "YOUR_AGORA_APP_ID";

    // 将SDK回调转发到主线程的上层监听器
    private IRtcEngineEventHandler rtcEventHandler = new IRtcEngineEventHandler() {
        // Each of the eleven overrides follows one pattern: check the listener, post a Runnable to
        // mainHandler, then check again inside run. The callback parameters are captured by the
        // anonymous Runnable, so they must stay effectively final.
        @Override
        public void onStateChanged(int status, int error, int detail) {
            // This first check avoids posting work at all when no listener is registered.
            if (eventListener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The listener can be removed or replaced between post and run. The second
                        // check stops a posted callback from reaching a null listener.
                        if (eventListener != null) {
                            eventListener.onStateChanged(status, error, detail);
                        }
                    }
                });
            }
        }

        @Override
        public void onError(int err) {
            if (eventListener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (eventListener != null) {
                            eventListener.onError(err);
                        }
                    }
                });
            }
        }

        @Override
        public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {
            if (eventListener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (eventListener != null) {
                            eventListener.onRejoinChannelSuccess(channel, uid, elapsed);
                        }
                    }
                });
            }
        }

        @Override
        public void onLeaveChannel(IRtcEngineEventHandler.RtcStats stats) {
            if (eventListener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (eventListener != null) {
                            eventListener.onLeaveChannel(stats);
                        }
                    }
                });
            }
        }

        @Override
        public void onUserJoined(int uid, int elapsed) {
            if (eventListener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (eventListener != null) {
                            eventListener.onUserJoined(uid, elapsed);
                        }
                    }
                });
            }
        }

        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            if (eventListener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (eventListener != null) {
                            eventListener.onJoinChannelSuccess(channel, uid, elapsed);
                        }
                    }
                });
            }
        }

        @Override
        public void onUserOffline(int uid, int reason) {
            if (eventListener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (eventListener != null) {
                            eventListener.onUserOffline(uid, reason);
                        }
                    }
                });
            }
        }

        @Override
        public void onConnectionLost() {
            if (eventListener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (eventListener != null) {
                            eventListener.onConnectionLost();
                        }
                    }
                });
            }
        }

        @Override
        public void onStatsUpdate(int duration, int txBytes, int rxBytes, int quality) {
            if (eventListener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (eventListener != null) {
                            eventListener.onStatsUpdate(duration, txBytes, rxBytes, quality);
                        }
                    }
                });
            }
        }

        @Override
        public void onUserMuteAudio(int uid, boolean muted) {
            if (eventListener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (eventListener != null) {
                            eventListener.onUserMuteAudio(uid, muted);
                        }
                    }
                });
            }
        }

        @Override
        public void onUserMuteVideo(int uid, boolean muted) {
            if (eventListener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (eventListener != null) {
                            eventListener.onUserMuteVideo(uid, muted);
                        }
                    }
                });
            }
        }
    };
    /**
     * A no-argument Handler binds to the Looper of the thread that constructs the singleton, which
     * happens on the first getInstance call. That thread must have a Looper, and every forwarded
     * callback runs on it. rtcEventHandler is initialised before this field, but it only reads
     * mainHandler when a callback fires.
     */
    private Handler mainHandler = new Handler();

    /**
     * Private, so InstanceHolder holds the only instance.
     */
    private AgoraRtcManager() {
    }

    /**
     * Holder idiom: the JVM initialises InstanceHolder once, on the first call, which creates the
     * single instance lazily.
     */
    public static AgoraRtcManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Synchronized with joinChannel and leaveChannel. Only the first call builds and configures
     * the engine; later calls leave the existing engine and its settings as they are.
     */
    public synchronized void init(boolean haveVideoCall) {
        if (rtcEngine == null) {
            rtcEngine = RtcEngine.create(LeshangxueApplication.getGlobalContext(), appId, rtcEventHandler);

            // 默认为通讯模式，可以不用设置角色，其他情况下需要设置观众/主播角色
            rtcEngine.setChannelProfile(io.agora.rtc.Constants.CHANNEL_PROFILE_COMMUNICATION);
            // The engine starts audio-only. enableVideo must be called before any local or remote
            // video is shown.
            rtcEngine.disableVideo();
            //设置说话者的音量指示参数, 参数interval<=0 禁用音量指示, interval > 0 中的间隔是设置启用2个音量指示之间的时间间隔
            rtcEngine.enableAudioVolumeIndication(200, 3);

            //设置视频配置
            rtcEngine.setVideoProfile(20, false);

            // 开启回声消除后如果出现啸叫或者回声等问题, 可以尝试打开耳机监听功能.
            rtcEngine.monitorHeadsetEvent(true);
            //连接状态监听方法,非必须
            rtcEngine.monitorConnectionEvent(true);
            // Together with the two monitor calls above, this lets the engine track wired headset,
            // connection and Bluetooth headset changes.
            rtcEngine.monitorBluetoothHeadsetEvent(true);

            //参数enable为true, Agora SDK 优化网络性能（默认是false）
            rtcEngine.enableHighPerfWifiMode(true);
        }
    }

    // Whether the voice service has been started for the session, and whether a call is up.
    private volatile boolean running;
    private volatile boolean calling;

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public void setCalling(boolean calling) {
        this.calling = calling;
    }

    public boolean isInitialized() {
        return rtcEngine != null;
    }

    /**
     * 加入频道
     *
     * @param channel 频道名称
     * @param info    (可选) 附加信息
     * @param uid     账号，如果未指定（=0），则允许Agora SDK 分配一个未使用的ID
     */
    public synchronized void joinChannel(String channel, String info, int uid) {
        // Join results are not returned here. They arrive later as onJoinChannelSuccess or onError
        // on the registered listener.
        if (rtcEngine != null) {
            rtcEngine.joinChannel(appId, channel, info, uid);
        }
    }

    public synchronized void leaveChannel() {
        if (rtcEngine != null) {
            // Completion is reported through onLeaveChannel on the listener.
            rtcEngine.leaveChannel();
        }
    }

    /**
     * 是否使用扬声器
     */
    public void setSpeakerphoneEnabled(boolean enableSpeaker) {
        if (rtcEngine != null) {
            rtcEngine.setEnableSpeakerphone(enableSpeaker);
        }
    }

    public void setupLocalVideo(VideoCanvas videoCanvas) {
        if (rtcEngine != null) {
            rtcEngine.setupLocalVideo(videoCanvas);
        }
    }

    /**
     * 是否静音本地推流和所有远程声音
     */
    public void muteAllAudio(boolean mute) {
        if (rtcEngine != null) {
            // Mutes both directions at once. Passing false unmutes the local stream and every
            // remote stream; muteLocalAudio touches only the outgoing stream.
            rtcEngine.muteLocalAudioStream(mute);
            rtcEngine.muteAllRemoteAudioStreams(mute);
        }
    }

    public void muteLocalAudio(boolean mute) {
        if (rtcEngine != null) {
            rtcEngine.muteLocalAudioStream(mute);
        }
    }

    public void setEventListener(IRtcEngineEventHandler eventHandler) {
        // Only one listener is kept, so a new one replaces the previous one for all later
        // callbacks.
        this.eventListener = eventHandler;
    }

    public void removeEventListener() {
        // Callbacks that were already posted but have not yet run are dropped by the inner null
        // check.
        eventListener = null;
    }

    public void setLocalPreview(boolean enablePreview, SurfaceView surfaceVideoPreview, int uid) {
        if (rtcEngine != null) {
            // Enabling binds the SurfaceView as the local canvas in hidden mode, which fills the
            // view and crops any overflow, and then starts the preview. Disabling only stops the
            // preview and leaves the canvas bound.
            if (enablePreview) {
                rtcEngine.setupLocalVideo(new VideoCanvas(surfaceVideoPreview, VideoCanvas.RENDER_MODE_HIDDEN, uid));
                rtcEngine.startPreview();
            } else {
                rtcEngine.stopPreview();
            }
        }
    }


    public void setupRemoteVideo(VideoCanvas canvas) {
        if (rtcEngine != null) {
            rtcEngine.setupRemoteVideo(canvas);
        }
    }

    public void enableVideo() {
        if (rtcEngine != null) {
            rtcEngine.enableVideo();
        }
    }

    public void disableVideo() {
        if (rtcEngine != null) {
            rtcEngine.disableVideo();
        }
    }

    static class InstanceHolder {
        public static AgoraRtcManager instance = new AgoraRtcManager();

        private InstanceHolder() {
        }
    }
}
