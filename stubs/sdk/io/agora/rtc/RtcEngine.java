// Stand-in for Agora's RtcEngine (io.agora.rtc 1.x/2.x voice SDK, not served; the served 4.x AAR
// is a native media engine with another API). No media engine runs here: every call is accepted
// and does nothing; joining a channel reports the join (handler onJoinChannelSuccess) at once,
// with no audio behind it.
package io.agora.rtc;

import android.content.Context;
import android.view.SurfaceView;

import io.agora.rtc.video.VideoCanvas;

public abstract class RtcEngine {

    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) {
        final IRtcEngineEventHandler events = handler;
        return new RtcEngine() {
            @Override
            public int joinChannel(String key, String channelName, String optionalInfo, int optionalUid) {
                // Runs the handler before joinChannel returns and echoes optionalUid even when it
                // is 0, whereas Agora answers later on its own thread and assigns a uid when 0 is
                // passed.
                if (events != null) events.onJoinChannelSuccess(channelName, optionalUid, 0);
                return 0;
            }
        };
    }

    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    public int setChannelProfile(int profile) {
        return 0;
    }

    public int enableVideo() {
        return 0;
    }

    public int disableVideo() {
        return 0;
    }

    public int enableAudioVolumeIndication(int interval, int smooth) {
        return 0;
    }

    public int setVideoProfile(int profile, boolean swapWidthAndHeight) {
        return 0;
    }

    public int enableHighPerfWifiMode(boolean enable) {
        return 0;
    }

    public int monitorHeadsetEvent(boolean monitor) {
        return 0;
    }

    public int monitorConnectionEvent(boolean monitor) {
        return 0;
    }

    public int monitorBluetoothHeadsetEvent(boolean monitor) {
        return 0;
    }

    public int joinChannel(String key, String channelName, String optionalInfo, int optionalUid) {
        return 0;
    }

    public int leaveChannel() {
        return 0;
    }

    public int setEnableSpeakerphone(boolean enabled) {
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        return 0;
    }

    public int muteAllRemoteAudioStreams(boolean muted) {
        return 0;
    }

    public int setupLocalVideo(VideoCanvas local) {
        return 0;
    }

    public int setupRemoteVideo(VideoCanvas remote) {
        return 0;
    }

    public int startPreview() {
        return 0;
    }

    public int stopPreview() {
        return 0;
    }
}
