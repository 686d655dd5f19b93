/*
 * Provides a one-row reply bar that switches between a start screen, a voice recorder and a
 * player, next to a text layout the caller supplies. viewType selects the screen getView inflates,
 * and each button or record callback changes it and redraws; the recorder view is cached so that a
 * repeated getView does not rebuild it. Completing on the player passes the AudioManager to the
 * OnSubmitListener and switches to text input. Deleting, backing out of the player, and switching
 * to text with a recording all share one confirmation dialog, and pendingAction decides what a
 * confirm does.
 */
package com.obtezo.zuoyeshenqi.afanti.adapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.audio.AudioManager;
import com.obtezo.zuoyeshenqi.afanti.audio.AudioPlayer;

import unnamed.AppLog;
import unnamed.AudioPlayManager;
import unnamed.AudioRecordManager;
import unnamed.DiscussionContentViewHolderSetter;
import unnamed.SimpleDialog;
import unnamed.ToastUtils2;
import unnamed.TouchScaleEffect;

public class ReplyViewAdapter extends BaseAdapter {

    private static final String LOG_TAG = "ReplyViewAdapter";
    /**
     * MODE_TEXT marks a dialog opened by delete or back, where confirming only returns to PREPARE;
     * MODE_AUDIO marks one opened by a switch to text, where confirming also shows the text
     * layout.
     */
    private static final int MODE_TEXT = 0;
    private static final int MODE_AUDIO = 1;
    private ViewType viewType = ViewType.PREPARE;
    /**
     * Screen type of the last view getView returned; null before the first call.
     */
    private ViewType shownViewType;
    /**
     * Last recorder view built, returned again while getView keeps being asked for RECORDING.
     */
    private View shownRecorderView;
    private Context context;
    private LinearLayout textLayout;
    private ListView listView;
    private AlertDialog deleteDialog;
    private LayoutInflater inflater;
    private AudioManager audioManager;
    private AudioRecordManager recordHelper = new AudioRecordManager();
    private AudioPlayManager playHelper = new AudioPlayManager();
    private OnSubmitListener callback;
    /**
     * Which request opened the delete dialog; showDeleteDialog sets it each time it is called.
     */
    private int pendingAction = MODE_TEXT;
    private boolean audioAllowed = true;


    public enum ViewType {
        PREPARE,
        RECORDING,
        PLAY
    }

    public interface OnSubmitListener {
        void onSubmit(AudioManager manager);
    }

    public ReplyViewAdapter(Context context, LinearLayout textLayout, ListView listView, OnSubmitListener callback) {
        this.context = context;
        this.textLayout = textLayout;
        this.listView = listView;
        this.callback = callback;
        this.inflater = LayoutInflater.from(context);
        setupDeleteDialog();
    }

    /**
     * Only changes the field; the row shows the new screen after the next notifyDataSetChanged.
     */
    public void setViewType(ViewType type) {
        this.viewType = type;
    }

    public ViewType getViewType() {
        return viewType;
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppLog.logDebug(LOG_TAG, "Call getView()");
        View view;
        // Every call inflates a new view and ignores convertView, so the single row always matches
        // viewType. A recording already shown keeps its view: the list may ask again on a layout
        // pass, and a new recorder view would start the take over.
        switch (viewType) {
            case PREPARE:
                view = createPrepareView(parent);
                break;
            case RECORDING:
                // For example, going from PREPARE to RECORDING builds a recorder; a second getView
                // while still RECORDING returns that same view; after PLAY and back to RECORDING,
                // shownViewType is PLAY, so a new recorder is built.
                view = shownViewType == ViewType.RECORDING ? shownRecorderView : createRecorderView(parent);
                break;
            case PLAY:
                view = createPlayerView(parent);
                break;
            default:
                view = createPrepareView(parent);
                break;
        }
        // Saved after every call so the next call can tell whether RECORDING is already shown.
        shownViewType = viewType;
        return view;
    }

    static class ReplyPrepareViews {
        ImageButton keyboardButton;
        ImageButton audioButton;
    }

    private View createPrepareView(ViewGroup parent) {
        AppLog.logDebug(LOG_TAG, "Prepare view.");
        ReplyPrepareViews views = new ReplyPrepareViews();
        View prepareView = inflater.inflate(R.layout.audio_post_begin, null);
        views.keyboardButton = (ImageButton) prepareView.findViewById(R.id.imbkeybord);
        views.audioButton = (ImageButton) prepareView.findViewById(R.id.imbAudio);
        views.keyboardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for text mode; with no recorded URL this goes straight to the text layout.
                toggleInputMode(true);
            }
        });
        views.audioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewType = ViewType.RECORDING;
                notifyDataSetChanged();
            }
        });
        TouchScaleEffect.addTouchScaleEffect(views.audioButton);
        return prepareView;
    }

    static class ReplyRecorderViews {
        ImageView indicatorView;
        TextView timeView;
        SeekBar progressBar;
        TextView durationView;
        ImageButton completeButton;
    }

    private View createRecorderView(ViewGroup parent) {
        AppLog.logDebug(LOG_TAG, "Record view.");
        ReplyRecorderViews views = new ReplyRecorderViews();
        View recorderView = inflater.inflate(R.layout.audio_post_recorder, null);
        views.indicatorView = (ImageView) recorderView.findViewById(R.id.recordIndicator);
        views.timeView = (TextView) recorderView.findViewById(R.id.recordTime);
        views.progressBar = (SeekBar) recorderView.findViewById(R.id.recordProgressBar);
        views.durationView = (TextView) recorderView.findViewById(R.id.duration);
        views.completeButton = (ImageButton) recorderView.findViewById(R.id.recordComplete);
        // A new AudioManager for each recorder view; since getView returns the cached view, this
        // runs once per entry into RECORDING rather than once per layout pass.
        audioManager = new AudioManager();
        recordHelper.bind(audioManager, views.timeView, views.progressBar);
        recordHelper.setAnimatedView(views.indicatorView);
        // Both callbacks move to PLAY, including on an error.
        recordHelper.setCallback(new AudioRecordManager.RecordCallback() {
            @Override
            public void onRecordFinished() {
                viewType = ViewType.PLAY;
                notifyDataSetChanged();
            }

            @Override
            public void onRecordError() {
                viewType = ViewType.PLAY;
                notifyDataSetChanged();
            }
        });
        views.completeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A successful stop with getDurationSeconds returning 0 counts as too short and
                // goes back to PREPARE, as does a failed stop.
                if (recordHelper.stopRecording()) {
                    if (audioManager.getDurationSeconds() > 0) {
                        viewType = ViewType.PLAY;
                    } else {
                        ToastUtils2.showLong("录音时间太短，请重新尝试。");
                        viewType = ViewType.PREPARE;
                    }
                } else {
                    ToastUtils2.showLong("录音失败，");
                    viewType = ViewType.PREPARE;
                }
                notifyDataSetChanged();
            }
        });
        TouchScaleEffect.addTouchScaleEffect(views.completeButton);
        // Cached for getView; it changes only when a new recorder view is built.
        shownRecorderView = recorderView;
        return recorderView;
    }


    static class ReplyPlayerViews {
        ImageButton keyboardButton;
        TextView currentDurationView;
        SeekBar progressBar;
        TextView durationView;
        Button deleteButton;
        ImageButton audioButton;
        Button completeButton;
    }

    private View createPlayerView(ViewGroup parent) {
        ReplyPlayerViews views = new ReplyPlayerViews();
        View playerView = inflater.inflate(R.layout.audio_post_play, null);
        views.keyboardButton = (ImageButton) playerView.findViewById(R.id.imbkeybord);
        views.currentDurationView = (TextView) playerView.findViewById(R.id.currentDuration);
        views.progressBar = (SeekBar) playerView.findViewById(R.id.audioProgressBar);
        views.durationView = (TextView) playerView.findViewById(R.id.duration);
        views.deleteButton = (Button) playerView.findViewById(R.id.imbDelete);
        views.audioButton = (ImageButton) playerView.findViewById(R.id.imbAudio);
        views.completeButton = (Button) playerView.findViewById(R.id.imbComplete);
        // The player binds the AudioManager from the last recorder view.
        playHelper.bind(audioManager, views.currentDurationView, views.progressBar, views.durationView);
        views.keyboardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleInputMode(true);
            }
        });
        views.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete uses MODE_TEXT, so confirming only clears the audio and returns to
                // PREPARE without switching to the text layout.
                showDeleteDialog(MODE_TEXT);
            }
        });
        views.audioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DiscussionContentViewHolderSetter.release();
                // The same button starts and pauses playback; release is called before every
                // toggle.
                playHelper.togglePlay();
            }
        });
        views.completeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener gets the AudioManager the player shows; toggleInputMode(false) then
                // always takes the direct branch, so no dialog appears.
                callback.onSubmit(audioManager);
                toggleInputMode(false);
            }
        });
        TouchScaleEffect.addTouchScaleEffect(views.deleteButton);
        TouchScaleEffect.addTouchScaleEffect(views.audioButton);
        TouchScaleEffect.addTouchScaleEffect(views.completeButton);
        return playerView;
    }

    /**
     * On pause a recording is left running, while playback in the Started state is paused by
     * toggling it once.
     */
    public void onPause() {
        if (viewType == ViewType.RECORDING) {
            AppLog.logDebug(LOG_TAG, "Continue record。");
        } else if (viewType == ViewType.PLAY) {
            if (AudioPlayer.getInstance().getState() == AudioPlayer.PlayState.Started) {
                playHelper.togglePlay();
                AppLog.logDebug(LOG_TAG, "As click pause.");
            }
        }
    }

    // Returns true when the back press was handled here.
    public boolean handleBackPressed() {
        // During recording, back drops the take and returns to the start screen; during playback
        // it opens the delete dialog; otherwise it returns false.
        if (viewType == ViewType.RECORDING) {
            recordHelper.reset();
            viewType = ViewType.PREPARE;
            notifyDataSetChanged();
        } else if (viewType == ViewType.PLAY) {
            showDeleteDialog(MODE_TEXT);
        } else {
            return false;
        }
        return true;
    }

    // Switching to text input with a recorded audio asks first whether to delete it.
    private void toggleInputMode(boolean isTextMode) {
        // Switches directly when there is no manager, its URL is empty, or text mode is not
        // requested; only a request for text mode with a recorded URL asks first. After a
        // confirmed delete sets the URL to null, a keyboard tap switches directly.
        if (audioManager == null || TextUtils.isEmpty(audioManager.getUrl()) || !isTextMode) {
            listView.setVisibility(View.GONE);
            textLayout.setVisibility(View.VISIBLE);
        } else {
            showDeleteDialog(MODE_AUDIO);
        }
    }

    private void setupDeleteDialog() {
        SimpleDialog dialog = new SimpleDialog(context);
        dialog.setMessage("该操作将删除音频。");
        dialog.setPositiveButton("确定", new SimpleDialog.DialogButtonListener() {
            @Override
            public void onClick(Dialog dialog) {
                // Clearing the URL lets the next toggleInputMode(true) skip the dialog.
                audioManager.setDurationMillis(0);
                audioManager.setUrl(null);
                // Both branches return to PREPARE; MODE_AUDIO also hides the list and shows the
                // text layout, completing the switch that toggleInputMode put off.
                if (pendingAction == MODE_TEXT) {
                    viewType = ViewType.PREPARE;
                } else if (pendingAction == MODE_AUDIO) {
                    viewType = ViewType.PREPARE;
                    listView.setVisibility(View.GONE);
                    textLayout.setVisibility(View.VISIBLE);
                }
                notifyDataSetChanged();
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton("取消", new SimpleDialog.DialogButtonListener() {
            @Override
            public void onClick(Dialog dialog) {
                dialog.dismiss();
            }
        });
        deleteDialog = dialog.createDialog();
        // Touching outside does not close the dialog, so only its two buttons end it.
        deleteDialog.setCanceledOnTouchOutside(false);
    }

    private void showDeleteDialog(int mode) {
        // pendingAction is updated even when the dialog is already showing, so a confirm acts on
        // the latest request.
        pendingAction = mode;
        if (deleteDialog != null && !deleteDialog.isShowing()) {
            deleteDialog.show();
        }
    }
}
