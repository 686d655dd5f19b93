/*
 * Process-wide singleton that measures study time on the elapsed-realtime clock; start, pause,
 * resume and stop move it between idle, running and paused, and each transition notifies the state
 * listeners. Time from the current run is folded into savedSeconds on pause and stop, then saved
 * with today's day key in AppPreferences, so loadSettings restores it only on the same day. While
 * running unpaused, a main-looper handler repaints every registered TextView once a second.
 * Stopping also posts the day's total to the server and hands the parsed answer to the single
 * submit callback.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

/**
 * The study clock (ppuc channel): counts today's study time while running, shows it in the
 * registered text views every second, keeps it across restarts, and submits it on stop
 * (/tools/submit_study/, answer [{"status":0}, {"beat":N}], N = percent of students beaten).
 */
public class StudyClockManager {
    private static final String TAG = "StudyClockManager";
    private static final String KEY_DURATION = "STUDY_CLOCK_DURATION";
    private static final String KEY_DAY = "STUDY_CLOCK_DAY";

    public interface StudyStateListener {
        void onStart2();

        void onPause2();

        void onResume2();

        void onStop2();
    }

    public interface StudySubmitCallback {
        void onSuccess(int beat);

        void onFailure(int errorCode);
    }

    private static StudyClockManager instance;

    /**
     * Ticks run on the main looper, as the TextViews they repaint require.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<TextView> textViews = new ArrayList<>();
    private final List<StudyStateListener> stateListeners = new ArrayList<>();
    private StudySubmitCallback submitListener;
    private boolean running;
    private boolean paused;
    /** Seconds counted before the current run. */
    private int savedSeconds;
    /** Elapsed-realtime at the start of the current run, valid while running and not paused. */
    private long runStart;

    /**
     * Repaints, then reschedules itself only while running and not paused; pause and stop also
     * remove any pending post, so the chain ends at once.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            showDuration();
            if (running && !paused) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * The context is not kept, and only the first getInstance call's argument ever reaches the
     * constructor.
     */
    private StudyClockManager(Context context) {
    }

    public static synchronized StudyClockManager getInstance(Context context) {
        if (instance == null) {
            instance = new StudyClockManager(context);
        }
        return instance;
    }

    private static String today() {
        // The day key is in yyyyMMdd form in the default time zone, so a saved duration counts
        // only until the calendar day changes.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    /**
     * Reads today's saved study time; a saved time of an earlier day starts again from 0.
     */
    public void loadSettings() {
        // A saved day that differs from today, or a missing day key (whose default never equals a
        // real day), resets to 0. Either way savedSeconds is replaced outright, and it is the base
        // that the current run is added to.
        if (today().equals(AppPreferences.getInstance().getString(KEY_DAY, ""))) {
            savedSeconds = AppPreferences.getInstance().getInt(KEY_DURATION, 0);
        } else {
            savedSeconds = 0;
        }
    }

    public void saveStudyDuration() {
        // Stores the live total, so saving in the middle of a run includes the current run's
        // seconds.
        AppPreferences.getInstance().putString(KEY_DAY, today())
                .putInt(KEY_DURATION, getStudyDuration()).applyChanges();
    }

    /** Today's study time in seconds. */
    public int getStudyDuration() {
        // Example: savedSeconds 120 and a run begun 65.9 s ago gives 120 + 65 = 185. The
        // part-second is truncated, and pause or stop drops it when it folds the run into
        // savedSeconds.
        if (running && !paused) {
            return savedSeconds + (int) ((SystemClock.elapsedRealtime() - runStart) / 1000);
        }
        return savedSeconds;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isPaused() {
        return paused;
    }

    public String formatDuration(int seconds) {
        // Example: 3725 seconds gives 01:02:05; hours are not wrapped, so 360000 seconds shows
        // 100:00:00.
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    public void addTextView(TextView textView) {
        // Null and duplicate views are ignored; a new view is filled at once rather than waiting
        // up to a second for the next tick.
        if (textView != null && !textViews.contains(textView)) {
            textViews.add(textView);
            textView.setText(formatDuration(getStudyDuration()));
        }
    }

    public void removeTextView(TextView textView) {
        textViews.remove(textView);
    }

    public void addStateListener(StudyStateListener listener) {
        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener);
        }
    }

    public void removeStateListener(StudyStateListener listener) {
        stateListeners.remove(listener);
    }

    public void setSubmitListener(StudySubmitCallback listener) {
        submitListener = listener;
    }

    public void start() {
        // A second start while running or paused is ignored; after stop, start begins a new run on
        // top of savedSeconds.
        if (running) {
            return;
        }
        running = true;
        paused = false;
        runStart = SystemClock.elapsedRealtime();
        handler.post(tick);
        // Listeners are called on a copy, so a listener may add or remove listeners during the
        // callback without a ConcurrentModificationException.
        for (StudyStateListener listener : new ArrayList<>(stateListeners)) {
            listener.onStart2();
        }
    }

    public void pause() {
        if (!running || paused) {
            return;
        }
        // The run is folded into savedSeconds before paused is set, because once paused is true
        // getStudyDuration stops adding the live part and the run would be lost.
        savedSeconds = getStudyDuration();
        paused = true;
        handler.removeCallbacks(tick);
        saveStudyDuration();
        for (StudyStateListener listener : new ArrayList<>(stateListeners)) {
            listener.onPause2();
        }
    }

    public void resume() {
        if (!running || !paused) {
            return;
        }
        paused = false;
        // A fresh runStart keeps the paused interval from counting.
        runStart = SystemClock.elapsedRealtime();
        handler.post(tick);
        for (StudyStateListener listener : new ArrayList<>(stateListeners)) {
            listener.onResume2();
        }
    }

    public void stop() {
        if (!running) {
            return;
        }
        // Same folding order as pause; afterwards the clock is idle and getStudyDuration returns
        // savedSeconds.
        savedSeconds = getStudyDuration();
        running = false;
        paused = false;
        handler.removeCallbacks(tick);
        saveStudyDuration();
        // One last repaint, since the tick chain was just removed and would not show the final
        // value.
        showDuration();
        for (StudyStateListener listener : new ArrayList<>(stateListeners)) {
            listener.onStop2();
        }
        // Submits the day's running total, not only this run's length.
        submit(savedSeconds);
    }

    private void showDuration() {
        String text = formatDuration(getStudyDuration());
        for (TextView textView : textViews) {
            textView.setText(text);
        }
    }

    private void submit(int seconds) {
        GenericVolleyListener<String> listener = new GenericVolleyListener<String>() {
            @Override
            public void onResponse(String response) {
                // beat stays -1 when the answer has no second element or no beat field.
                int beat = -1;
                int status;
                try {
                    JSONArray array = new JSONArray(response);
                    // Any parse failure, such as an answer that is not an array or has no object
                    // first, is treated as status -1.
                    status = array.getJSONObject(0).optInt("status", -1);
                    if (array.length() > 1) {
                        beat = array.getJSONObject(1).optInt("beat", -1);
                    }
                } catch (Exception e) {
                    status = -1;
                }
                // The callback is read when the answer arrives, so the one set last receives it,
                // and with none set the answer is dropped.
                if (submitListener == null) {
                    return;
                }
                if (status == 0) {
                    submitListener.onSuccess(beat);
                } else {
                    // A non-zero server status is passed through as the error code; -1 is also
                    // what parse and network failures report.
                    submitListener.onFailure(status);
                }
            }

            @Override
            public void onError(VolleyError error) {
                AppLog.error(TAG, "submit study failed: " + error);
                if (submitListener != null) {
                    submitListener.onFailure(-1);
                }
            }
        };
        // Form POST to the submit-study path with the common parameters plus the duration in
        // seconds, as text.
        FormRequest request = new FormRequest.Builder()
                .setUrl(ObtezoUtils.apiBaseUrl + ObtezoUtils.PATH_TOOLS_SUBMIT_STUDY)
                .setMethod(Request.Method.POST)
                .addCommonParams()
                .putParam("duration", String.valueOf(seconds))
                .setListener(listener)
                .setErrorListener(listener)
                .build();
        NetworkManager.getInstance().addRequest(request);
    }
}
