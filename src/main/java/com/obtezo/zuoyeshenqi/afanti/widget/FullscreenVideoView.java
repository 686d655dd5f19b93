/*
 * Wraps a VideoView filling this RelativeLayout and tracks its own State. setVideoURI moves to
 * PREPARING; the prepared, completion and error callbacks move to PREPARED, END and ERROR; and
 * start, pause and release set STARTED, PAUSED and END. Looping and autoplay are read only when
 * preparation finishes, so they must be set before setVideoURI to apply to that video. When an
 * audio focus listener is set, start requests focus and release gives it up.
 */
package com.obtezo.zuoyeshenqi.afanti.widget;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.io.IOException;

/**
 * A video surface that plays one URI and keeps track of its playback state; it starts by itself
 * once prepared when autoplay is set, and holds audio focus while playing.
 */
public class FullscreenVideoView extends RelativeLayout {

    /**
     * The state is what this class last recorded, not a query of the player.
     */
    public enum State { IDLE, PREPARING, PREPARED, STARTED, PAUSED, STOPPED, END, ERROR }

    protected final VideoView videoView;
    protected Activity activity;
    private State currentState = State.IDLE;
    /**
     * Read in onPrepared; if false, the video waits in PREPARED for start.
     */
    private boolean shouldAutoplay;
    private boolean looping;
    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener;

    private final Runnable stopPlayRunnable = new Runnable() {
        @Override
        public void run() {
            // The state is checked when the runnable runs, so a start in between leaves playback
            // going.
            if (currentState == State.PAUSED) {
                videoView.stopPlayback();
                currentState = State.STOPPED;
            }
        }
    };

    public FullscreenVideoView(Context context) {
        this(context, null);
    }

    public FullscreenVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        videoView = new VideoView(context);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.addRule(CENTER_IN_PARENT);
        addView(videoView, params);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(looping);
                currentState = State.PREPARED;
                if (shouldAutoplay) {
                    start();
                }
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                currentState = State.END;
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                currentState = State.ERROR;
                // Returning false leaves the error to VideoView's own handling as well.
                return false;
            }
        });
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setShouldAutoplay(boolean shouldAutoplay) {
        this.shouldAutoplay = shouldAutoplay;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public void setAudioFocusChangeListener(AudioManager.OnAudioFocusChangeListener listener) {
        this.audioFocusChangeListener = listener;
    }

    /** Pauses-then-stops: run later, it stops a playback that is still paused. */
    public Runnable getStopPlayRunnable() {
        return stopPlayRunnable;
    }

    public State getCurrentState() {
        return currentState;
    }

    public void setVideoURI(Uri uri) throws IOException {
        if (uri == null) {
            // A null URI fails before any state change, leaving the previous state.
            throw new IOException("no video uri");
        }
        currentState = State.PREPARING;
        videoView.setVideoURI(uri);
    }

    public void start() {
        if (audioFocusChangeListener != null) {
            AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            // Focus is requested on every start but abandoned only in release; pause keeps it.
            am.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        videoView.start();
        currentState = State.STARTED;
    }

    public void pause() {
        videoView.pause();
        currentState = State.PAUSED;
    }

    public void release() {
        // After this the view needs a new setVideoURI before it can play again.
        videoView.stopPlayback();
        if (audioFocusChangeListener != null) {
            AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            am.abandonAudioFocus(audioFocusChangeListener);
        }
        currentState = State.END;
    }
}
