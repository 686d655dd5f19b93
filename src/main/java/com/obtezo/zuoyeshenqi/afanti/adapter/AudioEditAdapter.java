/*
 * Drives a single-row list through three screens for adding a voice note to a picture: a start
 * screen, a recorder and a player. The viewType field alone decides which layout getView inflates,
 * and each button or record callback changes it and calls notifyDataSetChanged to redraw the row.
 * The recorder screen creates the AudioManager that the player screen binds and submitComment
 * reads. submitComment finishes the activity with the picture path and, when a recording was kept,
 * the audio. handleBackPressed and onPause let the activity's back and pause events act on the
 * current screen.
 */
package com.obtezo.zuoyeshenqi.afanti.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.audio.AudioManager;
import com.obtezo.zuoyeshenqi.afanti.audio.AudioPlayer;

import unnamed.AppLog;
import unnamed.AudioPlayManager;
import unnamed.AudioRecordManager;
import unnamed.SimpleDialog;
import unnamed.ToastUtils2;
import unnamed.TouchScaleEffect;

public class AudioEditAdapter extends BaseAdapter {
    private static final String LOG_TAG = "AudioEditAdapter";
    /**
     * Current screen. It starts on PREPARE and is the only input getView uses to pick a layout.
     */
    private ViewType viewType = ViewType.PREPARE;
    private Activity activity;
    /**
     * When false, the start screen's audio button only shows a toast and the screen stays on
     * PREPARE.
     */
    private boolean audioSupported = true;
    private AlertDialog deleteDialog;
    private LayoutInflater inflater;
    /**
     * Replaced each time the recorder screen is inflated and null until then, which submitComment
     * checks before attaching audio.
     */
    private AudioManager audioManager;
    private AudioRecordManager recordHelper = new AudioRecordManager();
    private AudioPlayManager playHelper = new AudioPlayManager();
    /**
     * Picture path, put unchanged into every RESULT_OK intent.
     */
    private String compressedPath;

    public enum ViewType {
        PREPARE,
        RECORDING,
        PLAY
    }

    /**
     * The delete dialog is built once here and reused for every later delete request.
     */
    public AudioEditAdapter(Activity activity, String compressedPath, boolean audioSupported) {
        this.activity = activity;
        this.compressedPath = compressedPath;
        this.audioSupported = audioSupported;
        this.inflater = LayoutInflater.from(activity);
        setupDeleteDialog();
    }

    @Override
    public int getCount() {
        // Always one row: the whole editor is a single item whose content changes with viewType.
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
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // convertView is ignored and a new layout is inflated on every call, so each redraw
        // rebuilds the screen and wires its listeners again.
        switch (viewType) {
            case PREPARE:
                view = inflateBeginView();
                break;
            case RECORDING:
                view = inflateRecorderView();
                break;
            case PLAY:
                view = inflatePlayerView();
                break;
            // All three enum values are handled above, so this branch only completes the switch.
            default:
                view = inflateBeginView();
                break;
        }
        return view;
    }

    /**
     * Holds the start screen's buttons only while their listeners are set; it is not stored as a
     * view tag.
     */
    static class PrepareViews {
        Button backButton;
        ImageButton audioButton;
        Button completeButton;
    }

    public View inflateBeginView() {
        PrepareViews views = new PrepareViews();
        View beginView = inflater.inflate(R.layout.audio_camera_begin, null);
        views.backButton = (Button) beginView.findViewById(R.id.imbBack);
        views.audioButton = (ImageButton) beginView.findViewById(R.id.imbAudio);
        views.completeButton = (Button) beginView.findViewById(R.id.imbComplete);
        views.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling returns no intent, so the caller gets no picture path.
                activity.setResult(Activity.RESULT_CANCELED);
                activity.finish();
            }
        });
        views.audioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!audioSupported) {
                    ToastUtils2.showShort("对方版本暂不支持语音，请点击完成");
                    return;
                }
                // The next getView inflates the recorder screen, which creates the AudioManager
                // and binds the record helper.
                viewType = ViewType.RECORDING;
                notifyDataSetChanged();
            }
        });
        views.completeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitComment();
            }
        });
        TouchScaleEffect.addTouchScaleEffect(views.backButton);
        TouchScaleEffect.addTouchScaleEffect(views.audioButton);
        TouchScaleEffect.addTouchScaleEffect(views.completeButton);
        return beginView;
    }

    static class RecorderViews {
        ImageView indicatorView;
        SeekBar progressBar;
        TextView timeView;
        ImageButton completeButton;
    }

    public View inflateRecorderView() {
        RecorderViews views = new RecorderViews();
        View recorderView = inflater.inflate(R.layout.audio_camera_recorder, null);
        views.indicatorView = (ImageView) recorderView.findViewById(R.id.recordIndicator);
        views.timeView = (TextView) recorderView.findViewById(R.id.recordTime);
        views.progressBar = (SeekBar) recorderView.findViewById(R.id.recordProgressBar);
        views.completeButton = (ImageButton) recorderView.findViewById(R.id.recordComplete);
        // A new AudioManager for each recorder screen, so a later take starts from an empty
        // manager; the player and submit steps read this instance.
        audioManager = new AudioManager();
        recordHelper.bind(audioManager, views.timeView, views.progressBar);
        // Both callbacks move to PLAY, including on an error, so the player shows whatever the
        // manager holds.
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
                // A successful stop is not enough: if getDurationSeconds returns 0 the take counts
                // as too short and the screen returns to PREPARE; a failed stop also returns
                // there.
                if (recordHelper.stopRecording()) {
                    if (audioManager.getDurationSeconds() > 0) {
                        viewType = ViewType.PLAY;
                    } else {
                        ToastUtils2.showLong("录音时间太短，请重新尝试。");
                        viewType = ViewType.PREPARE;
                    }
                } else {
                    ToastUtils2.showLong("录音失败.");
                    viewType = ViewType.PREPARE;
                }
                // One redraw covers all three outcomes above.
                notifyDataSetChanged();
            }
        });
        TouchScaleEffect.addTouchScaleEffect(views.completeButton);
        return recorderView;
    }


    static class PlayerViews {
        TextView currentDurationView;
        SeekBar progressBar;
        TextView durationView;
        Button deleteButton;
        ImageButton playButton;
        Button completeButton;
    }

    public View inflatePlayerView() {
        PlayerViews views = new PlayerViews();
        View playerView = inflater.inflate(R.layout.audio_camera_player, null);
        views.currentDurationView = (TextView) playerView.findViewById(R.id.currentDuration);
        views.progressBar = (SeekBar) playerView.findViewById(R.id.audioProgressBar);
        views.durationView = (TextView) playerView.findViewById(R.id.duration);
        views.deleteButton = (Button) playerView.findViewById(R.id.playerDelete);
        views.playButton = (ImageButton) playerView.findViewById(R.id.audioPlay);
        views.completeButton = (Button) playerView.findViewById(R.id.audioComplete);
        // The player binds the AudioManager from the last recorder screen; it creates none of its
        // own.
        playHelper.bind(audioManager, views.currentDurationView, views.progressBar, views.durationView);
        views.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog();
            }
        });
        views.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button starts and pauses playback.
                playHelper.togglePlay();
            }
        });
        views.completeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same submit as on the start screen, but from here a recording can be attached.
                submitComment();
            }
        });
        TouchScaleEffect.addTouchScaleEffect(views.deleteButton);
        TouchScaleEffect.addTouchScaleEffect(views.playButton);
        TouchScaleEffect.addTouchScaleEffect(views.completeButton);
        return playerView;
    }

    // Returns the picture path, and the recorded audio if there is one, to the calling activity.
    private void submitComment() {
        Intent result = new Intent();
        result.putExtra("COMPRESSED_PATH", compressedPath);

        // Audio is attached only when a manager exists, its cached content is non-empty and its
        // duration is nonzero. After a confirmed delete the duration is 0, so the picture goes
        // back alone.
        if (audioManager != null && !TextUtils.isEmpty(audioManager.getCachedContent()) && audioManager.getDurationMillis() != 0) {
            result.putExtra("AUDIO", audioManager);
            // Debug logging only; reading the extra back leaves the result intent unchanged.
            AppLog.logDebug(LOG_TAG, "Check parcelable object " + result.getParcelableExtra("AUDIO"));
            AppLog.logDebug(LOG_TAG, "Submit comment : pic " + compressedPath + " audio " + audioManager.getCachedContent() + " duration " + audioManager.getDurationMillis());
        }
        activity.setResult(Activity.RESULT_OK, result);
        activity.finish();
    }

    /**
     * Confirming clears the current AudioManager's duration and URL and returns to PREPARE;
     * touching outside the dialog does not close it.
     */
    private void setupDeleteDialog() {
        SimpleDialog dialog = new SimpleDialog(activity);
        dialog.setMessage("该操作将删除录音");
        dialog.setPositiveButton("确定", new SimpleDialog.DialogButtonListener() {
            @Override
            public void onClick(Dialog dialog) {
                // A zero duration is what keeps submitComment from attaching this audio later.
                audioManager.setDurationMillis(0);
                audioManager.setUrl(null);
                viewType = ViewType.PREPARE;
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
        deleteDialog.setCanceledOnTouchOutside(false);
    }

    private void showDeleteDialog() {
        // The isShowing check keeps repeated taps from showing the dialog twice.
        if (deleteDialog != null && !deleteDialog.isShowing()) {
            deleteDialog.show();
        }
    }

    /**
     * On pause a recording is left running, while playback that is under way is paused by toggling
     * it once.
     */
    public void onPause() {
        if (viewType == ViewType.RECORDING) {
            AppLog.logDebug(LOG_TAG, "Continue record。");
        } else if (viewType == ViewType.PLAY) {
            // togglePlay runs only when the shared player is in Started, so a paused or stopped
            // player is not started by this call.
            if (AudioPlayer.getInstance().getState() == AudioPlayer.PlayState.Started) {
                playHelper.togglePlay();
                AppLog.logDebug(LOG_TAG, "As click pause.");
            }
        }
    }

    // Returns true when the back press was handled here.
    public boolean handleBackPressed() {
        // During recording, back drops the take with reset and returns to the start screen; during
        // playback it asks before deleting; on the start screen it returns false so the caller
        // handles the press.
        if (viewType == ViewType.RECORDING) {
            recordHelper.reset();
            viewType = ViewType.PREPARE;
            notifyDataSetChanged();
        } else if (viewType == ViewType.PLAY) {
            showDeleteDialog();
        } else {
            return false;
        }
        return true;
    }
}
