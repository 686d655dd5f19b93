/*
 * Plays one clip at a time through a single shared MediaPlayer, tracked by a small state machine.
 * prepare releases any earlier player, builds a new one with its callbacks and asks the
 * AudioManager for a local path. DataSourceListener sets that path and starts asynchronous
 * preparation, and onPrepared starts playback and tells the PlaybackListener whether it began.
 * start, pause and stop act only from states the MediaPlayer accepts, and on an
 * IllegalStateException they call release, which resets state to End.
 */
package com.obtezo.zuoyeshenqi.afanti.audio;

import android.media.MediaPlayer;

import unnamed.AppLog;
import unnamed.PlaybackListener;
import unnamed.StringResultListener;

public class AudioPlayer {

    public enum PlayState {
        // initialized 不可用
        // IDLE 不可用
        Prepared, // Prepared.
        Started, // Playing.
        Paused, // Pause.
        Stopped, // Stop
        PlaybackCompleted,

        End // 结束
    }

    private static final String TAG = "AudioPlayer";

    /**
     * Inner holder for audio player where use global singleton pattern.
     * **/
    static class InstanceHolder{
        static AudioPlayer INSTANCE = new AudioPlayer();
    }

    public static AudioPlayer getInstance(){
        return InstanceHolder.INSTANCE;
    }

    private AudioPlayer() {
        release();
    }

    private MediaPlayer mediaPlayer;

    /**
     * End means no MediaPlayer exists. The control methods check state before touching
     * mediaPlayer, because every other value assumes it is non-null.
     */
    public volatile PlayState state = PlayState.End;

    public PlayState getState() {
        return state;
    }

    public void prepare(final AudioManager audioManager, final PlaybackListener listener){
        // Any clip already loaded or playing is dropped first, so at most one MediaPlayer is held
        // at a time.
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                state = PlayState.Prepared;
                // Stores the real duration in the AudioManager once the player knows it.
                audioManager.setDurationMillis(AudioPlayer.this.mediaPlayer.getDuration());
                start();

                // start() sets Started only on success. If it fails, release() sets End and the
                // listener gets onStop.
                if(state == PlayState.Started){
                    listener.onStart();
                }else{
                    listener.onStop();
                }
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Completion counts only after a start. From PlaybackCompleted, start() can play
                // the clip again.
                if(state==PlayState.Started){
                    state = PlayState.PlaybackCompleted;
                }
            }
        });

        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                // A playback error discards the player and resets state to End. The
                // PlaybackListener is not told.
                release();
                return false;
            }
        });

        // The callback may run at once on a cache hit or later after a download, so the data
        // source is set only inside it.
        audioManager.loadAudio(new DataSourceListener());
    }

    /**
     * Receives the local path from AudioManager.loadAudio and hands it to the current mediaPlayer.
     */
    class DataSourceListener implements StringResultListener{

        @Override
        public void onStringResult(String res) {

            try {
                mediaPlayer.setDataSource(res);
                AppLog.logDebug(TAG, "Set data source .");
                // Preparation continues in the background and ends in onPrepared or onError.
                prepareAsync();
            } catch (Exception e) {
                // Any failure to set the source releases the player, and the PlaybackListener
                // hears nothing.
                release();
                AppLog.logVerbose(TAG, "Set data source error: " + e);
            }
        }
    }

    public void prepareAsync(){
        try {
            mediaPlayer.prepareAsync();
            AppLog.logDebug(TAG, "Async prepare .");
        } catch (IllegalStateException e) {
            release();
            AppLog.logDebug(TAG, "Prepare async error: " + e);
        }
    }

    public void start(){
        // Started is accepted, so a repeated call just restarts from the same state. Calls in
        // Stopped or End are ignored, because a stopped MediaPlayer must be prepared again, and
        // only prepare() does that here.
        if(state==PlayState.Prepared || state==PlayState.Paused
                || state==PlayState.PlaybackCompleted || state==PlayState.Started){

            try {
                mediaPlayer.start();
                state = PlayState.Started;
                AppLog.logDebug(TAG, "Player start.");
            } catch (IllegalStateException e) {
                release();
            }
        }
    }

    public void pause(){
        if(state==PlayState.Started || state==PlayState.Paused){
            try {
                mediaPlayer.pause();
                state = PlayState.Paused;
                AppLog.logDebug(TAG, "Player paused. ");
            } catch (IllegalStateException e) {
                release();
            }
        }
    }

    public void stop(){
        // Stopped is accepted again, so a repeated stop keeps the same state. After a stop the
        // clip can play again only after a fresh prepare().
        if(state==PlayState.Prepared||state==PlayState.Started||state==PlayState.Paused||state==PlayState.Stopped){
            try {
                mediaPlayer.stop();

                state = PlayState.Stopped;
                AppLog.logDebug(TAG, "Player stop.");
            } catch (IllegalStateException e) {
                release();
            }
        }
    }

    public void release(){
        // A second call finds mediaPlayer null and does nothing, so callers can release without
        // checking state.
        if(mediaPlayer!=null){
            mediaPlayer.release();
            state = PlayState.End;

            mediaPlayer = null;
            AppLog.logDebug(TAG, "Player release.");
        }
    }


}
