/*
 * Two callbacks, one for each playback outcome after the audio is prepared.
 */
package unnamed;

/**
 * Told by AudioPlayer whether playback started once the audio was prepared.
 */
public interface PlaybackListener {
    void onStart();

    void onStop();
}
