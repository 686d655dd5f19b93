// Stand-in for Agora's IRtcEngineEventHandler (io.agora.rtc 1.x/2.x voice SDK, not served; the
// served 4.x AAR is a native media engine under another API). The callbacks keep the SDK's
// obfuscated names the app overrides; the stand-in engine never calls them.
package io.agora.rtc;

public abstract class IRtcEngineEventHandler {

    public static class RtcStats {
        public int totalDuration;
        public int txBytes;
        public int rxBytes;
    }

    public void a() {
    }

    public void a(int value) {
    }

    public void a(int first, int second) {
    }

    public void a(int first, int second, int third) {
    }

    public void a(int first, int second, int third, int fourth) {
    }

    public void a(int uid, boolean muted) {
    }

    public void a(String channel, int uid, int elapsed) {
    }

    public void a(RtcStats stats) {
    }

    public void b(int first, int second) {
    }

    public void b(int uid, boolean muted) {
    }

    public void b(String channel, int uid, int elapsed) {
    }
}
