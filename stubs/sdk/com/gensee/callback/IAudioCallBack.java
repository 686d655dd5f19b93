// Stand-in for the Gensee audio callback (vendor SDK, not served).
package com.gensee.callback;

public interface IAudioCallBack {
    void onAudioJoinConfirm(boolean ret);
    void onAudioMicAvailable(boolean available);
    void onAudioMicOpened();
    void onAudioMicClosed();
    void onAudioSpeakerOpened();
    void onAudioSpeakerClosed();
    void onAudioLevel(int level, long userId);
}
