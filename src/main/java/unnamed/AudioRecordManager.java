/*
 * Records one voice reply. bind sets up the views and calls start, which stops any other
 * recording, creates the target folder and starts the shared AudioRecorder. Only when the recorder
 * starts does it create a TickTimer and mark itself as the active recorder. The timer ending,
 * reset, releaseAll or a direct caller all finish through stopRecording, which writes the measured
 * length back into the AudioManager.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obtezo.zuoyeshenqi.afanti.audio.AudioManager;
import com.obtezo.zuoyeshenqi.afanti.audio.AudioRecorder;

import java.io.File;

/**
 * Records one voice reply into the bound AudioManager's local file through the shared
 * AudioRecorder, showing the elapsed seconds (3") and a progress bar up to the 60-second limit.
 * Reaching the limit stops the recording and reports it finished; a recorder that fails to start
 * reports an error. Only one recording runs at a time; releaseAll stops it when a screen goes away.
 */
public class AudioRecordManager {

    public interface RecordCallback {
        void onRecordFinished();

        void onRecordError();
    }

    private static final int TICK_MILLIS = 100;
    private static final int MAX_MILLIS = 60 * 1000;
    /**
     * The instance that holds the shared recorder, or null; stopRecording acts only when this is
     * the calling instance.
     */
    private static AudioRecordManager recording = null;

    private AudioManager audio;
    private TextView timeView;
    private SeekBar progressBar;
    private View animatedView;
    private RecordCallback callback;
    private TickTimer timer;
    private long startTime;

    /** Binds the views and starts recording into the audio's file. */
    public void bind(AudioManager audio, TextView timeView, SeekBar progressBar) {
        this.audio = audio;
        this.timeView = timeView;
        this.progressBar = progressBar;
        timeView.setText("0\"");
        // 600 ticks of 100 ms fill the bar at the 60-second limit.
        progressBar.setMax(MAX_MILLIS / TICK_MILLIS);
        progressBar.setProgress(0);
        start();
    }

    /**
     * When recording has already started, the view is shown at once, because start only shows a
     * view that was set before it ran.
     */
    public void setAnimatedView(ImageView view) {
        this.animatedView = view;
        if (timer != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    public void setCallback(RecordCallback callback) {
        this.callback = callback;
    }

    private void start() {
        releaseAll();
        String path = audio.getUrl();
        new File(path).getParentFile().mkdirs();
        AudioRecorder recorder = AudioRecorder.getInstance();
        recorder.startRecording(path);
        // If the recorder did not reach the Recording state, no timer starts and recording stays
        // unset, so later stopRecording calls return false.
        if (recorder.getState() != AudioRecorder.RecorderState.Recording) {
            if (callback != null) {
                callback.onRecordError();
            }
            return;
        }
        recording = this;
        startTime = System.currentTimeMillis();
        timer = new TickTimer(MAX_MILLIS / TICK_MILLIS, TICK_MILLIS, new TickListener() {
            @Override
            public void onProgress(int progress) {
                progressBar.setProgress(progress);
                // Progress 35 is 3500 ms and shows 3" by integer division.
                timeView.setText(progress * TICK_MILLIS / 1000 + "\"");
            }

            @Override
            public void onFinished() {
                // At the limit the timer itself ends the recording; a false result from
                // stopRecording is reported as an error.
                if (stopRecording()) {
                    if (callback != null) {
                        callback.onRecordFinished();
                    }
                } else if (callback != null) {
                    callback.onRecordError();
                }
            }
        });
        timer.start();
        if (animatedView != null) {
            animatedView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stops the recording and stores its length in the audio. False when nothing was being
     * recorded.
     */
    public boolean stopRecording() {
        if (recording != this || timer == null) {
            return false;
        }
        timer.cancel();
        timer = null;
        recording = null;
        AudioRecorder recorder = AudioRecorder.getInstance();
        recorder.stopRecording();
        recorder.release();
        // Elapsed wall-clock time is capped at the limit: 61500 ms is stored as 60000, and 4700 ms
        // is stored as 4 whole seconds.
        int millis = (int) Math.min(System.currentTimeMillis() - startTime, MAX_MILLIS);
        audio.setDurationMillis(millis);
        audio.setDurationSeconds(millis / 1000);
        if (animatedView != null) {
            animatedView.setVisibility(View.INVISIBLE);
        }
        return true;
    }

    /** Drops any recording in progress and clears the views. */
    public void reset() {
        // Only the active instance stops the recorder. The views are cleared either way, and are
        // skipped when bind never ran.
        if (recording == this) {
            stopRecording();
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        if (timeView != null) {
            timeView.setText("0\"");
        }
    }

    public static void releaseAll() {
        if (recording != null) {
            recording.stopRecording();
        }
    }
}
