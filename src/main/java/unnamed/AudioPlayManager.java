/*
 * Ties one audio clip to its seek bar and time labels. togglePlay prepares the shared AudioPlayer,
 * and its onStart builds a TickTimer that drives the views until the clip's length is reached;
 * onFinished and onStop both end in stop. The static playing field remembers which instance owns
 * the player, so starting a new clip can stop the previous one.
 */
package unnamed;

import android.widget.SeekBar;
import android.widget.TextView;

import com.obtezo.zuoyeshenqi.afanti.audio.AudioManager;
import com.obtezo.zuoyeshenqi.afanti.audio.AudioPlayer;

/**
 * Plays one bound audio clip through the shared AudioPlayer and shows its progress: the seek bar
 * counts 10 ms ticks and the labels whole seconds (3"). Only one clip plays at a time, so playing
 * here stops whatever played before; releaseAll stops it when a screen goes away.
 */
public class AudioPlayManager {
    private static final int TICK_MILLIS = 10;
    /**
     * The instance that currently owns the shared player, or null; togglePlay sets it and stop
     * clears it.
     */
    private static AudioPlayManager playing = null;

    private AudioManager audio;
    private TextView currentDurationView;
    private SeekBar progressBar;
    private TickTimer timer;
    private boolean paused = false;

    public void bind(AudioManager audio, TextView currentDurationView, SeekBar progressBar, TextView durationView) {
        this.audio = audio;
        this.currentDurationView = currentDurationView;
        this.progressBar = progressBar;
        durationView.setText(audio.getDurationSeconds() + "\"");
        currentDurationView.setText("0\"");
        progressBar.setProgress(0);
    }

    /** Starts the bound clip, or pauses / resumes it when it is the one playing. */
    public void togglePlay() {
        AudioPlayer player = AudioPlayer.getInstance();
        // A second tap on the clip that is already playing only flips pause, keeping the same
        // timer and its progress.
        if (playing == this && timer != null) {
            if (paused) {
                player.start();
            } else {
                player.pause();
            }
            paused = !paused;
            timer.setPaused(paused);
            return;
        }
        releaseAll();
        playing = this;
        paused = false;
        player.prepare(audio, new PlaybackListener() {
            @Override
            public void onStart() {
                // Gives the clip length in ticks: a 3250 ms clip gives 325 ticks, so the bar's
                // maximum matches the timer's count.
                int tickCount = audio.getDurationMillis() / TICK_MILLIS;
                progressBar.setMax(tickCount);
                timer = new TickTimer(tickCount, TICK_MILLIS, new TickListener() {
                    @Override
                    public void onProgress(int progress) {
                        progressBar.setProgress(progress);
                        // Integer division gives whole elapsed seconds: progress 150 is 1500 ms
                        // and shows 1".
                        currentDurationView.setText(progress * TICK_MILLIS / 1000 + "\"");
                    }

                    @Override
                    public void onFinished() {
                        stop();
                    }
                });
                timer.start();
            }

            @Override
            public void onStop() {
                stop();
            }
        });
    }

    private void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // The shared player is released whichever instance calls this, and the views go back to
        // zero so the clip can be replayed from the start.
        AudioPlayer.getInstance().release();
        progressBar.setProgress(0);
        currentDurationView.setText("0\"");
        if (playing == this) {
            playing = null;
        }
    }

    public static void releaseAll() {
        if (playing != null) {
            playing.stop();
        }
    }
}
