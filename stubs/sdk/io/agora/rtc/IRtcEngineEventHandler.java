// Stand-in for Agora's IRtcEngineEventHandler (io.agora.rtc 1.x/2.x voice SDK, not served; the
// served 4.x AAR is a native media engine under another API). The callbacks bear the names of what
// they report, as VoiceChannelHelper and AgoraRtcManager use them; the stand-in engine calls only
// onJoinChannelSuccess.
package io.agora.rtc;

public abstract class IRtcEngineEventHandler {

    public static class RtcStats {
        public int totalDuration;
        public int txBytes;
        public int rxBytes;
    }

    public void onConnectionLost() {
    }

    public void onError(int err) {
    }

    public void onUserJoined(int uid, int elapsed) {
    }

    public void onUserOffline(int uid, int reason) {
    }

    public void onStateChanged(int status, int error, int detail) {
    }

    public void onStatsUpdate(int duration, int txBytes, int rxBytes, int quality) {
    }

    public void onUserMuteAudio(int uid, boolean muted) {
    }

    public void onUserMuteVideo(int uid, boolean muted) {
    }

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onLeaveChannel(RtcStats stats) {
    }
}
