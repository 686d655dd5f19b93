/*
 * Binds a discussion's text, image and audio into a DiscussionContentViewHolder, and drives one
 * shared AudioPlayer for the whole list. Static state (currentMark, progressTimer and the player)
 * records which list position owns playback, so a recycled view that rebinds that position gets
 * its progress back. A tap on a play button either toggles the marked row or clears the old mark
 * and marks the new one. When playback starts, MarkPlaybackListener creates a TickTimer that moves
 * the seek bar. Call release() when the list goes away.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.QuestionImageActivity;
import com.obtezo.zuoyeshenqi.afanti.audio.AudioManager;
import com.obtezo.zuoyeshenqi.afanti.audio.AudioPlayer;

public class DiscussionContentViewHolderSetter {

    private static final String TAG = "DiscussionContentViewHolderSetter";

    /**
     * Remembers which list position is currently playing audio and how far it got.
     */
    static class AudioMark {
        private AudioManager audio;
        /**
         * Progress in seek bar units, written by the timer's onProgress; bindMedia reads it to
         * restore a rebound row.
         */
        private int progress;
        /**
         * The playing item is identified by list position, not by a view, because views are
         * recycled across positions.
         */
        private int position;
        /**
         * This is the holder that last showed the marked position. If that view has since been
         * recycled, resetUi writes into whatever row it now shows.
         */
        private DiscussionContentViewHolder holder;

        public AudioMark(AudioManager audio, int position, DiscussionContentViewHolder holder) {
            this.audio = audio;
            this.position = position;
            this.holder = holder;
        }

        public AudioManager getAudio() {
            return audio;
        }

        public int getProgress() {
            return progress;
        }

        public void setProgress(int progress) {
            this.progress = progress;
        }

        public int getPosition() {
            return position;
        }

        public void resetUi() {
            holder.currentDuration.setText("0\"");
            holder.audioSeekBar.setProgress(0);
            holder.playButton.setImageResource(R.drawable.audio_post_item_play);
        }
    }

    /**
     * The single marked position, or null when nothing is marked; shared by every row and
     * listener.
     */
    private static AudioMark currentMark = null;

    /**
     * Releases the player, stops and forgets the progress timer, and clears the mark. It changes
     * no views, so callers that want the old row cleared call resetUi first.
     */
    public static void reset() {
        player.release();
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        currentMark = null;
    }

    /**
     * Captures one audio, holder and seek bar tag when playback is prepared; togglePlayback hands
     * it to player.prepare, and onStart builds the progress timer.
     */
    static class MarkPlaybackListener implements PlaybackListener {
        private AudioManager audio;
        private DiscussionContentViewHolder holder;
        private String tag;

        public MarkPlaybackListener(AudioManager audio, DiscussionContentViewHolder holder, String tag) {
            this.audio = audio;
            this.holder = holder;
            this.tag = tag;
        }

        @Override
        public void onStart() {
            // Each seek bar unit is progressStep milliseconds. A 5000 ms clip with step 10 gives
            // 500 units, so the bar's max and the timer's count are both 500.
            int size = audio.getDurationMillis() / progressStep;

            // The holder may now show another discussion. Comparing its tag with the file path
            // this listener was made for leaves that other row's bar and icon alone.
            if (tag.equals(holder.audioSeekBar.getTag())) {
                holder.audioSeekBar.setMax(size);
                updatePlayIcon(holder.playButton);
            }

            progressTimer = new TickTimer(size, progressStep, new TickListener() {
                @Override
                public void onFinished() {
                    player.release();
                    // Prefers the marked holder, which bindMedia updates when the marked position
                    // is rebound into another view.
                    updatePlayIcon(currentMark != null ? currentMark.holder.playButton : holder.playButton);
                }

                @Override
                public void onProgress(int progress) {
                    // Progress is saved even when no view shows it, so scrolling back restores the
                    // bar.
                    if (currentMark != null) {
                        currentMark.setProgress(progress);
                    }

                    // only update the views if they still show the audio being played
                    DiscussionContentViewHolder shown = currentMark != null ? currentMark.holder : holder;
                    if (tag.equals(shown.audioSeekBar.getTag())) {
                        shown.audioSeekBar.setProgress(progress);
                        // With 10 ms units, 100 units make one second: progress 300 shows 3". The
                        // bar moves on every unit, but the text changes only on whole seconds.
                        if (progress % 100 == 0) {
                            shown.currentDuration.setText(String.valueOf(progress / 100) + "\"");
                        }
                    }
                }
            });
            progressTimer.start();
        }

        @Override
        public void onStop() {
        }
    }

    private static AudioPlayer player = AudioPlayer.getInstance();

    private static TickTimer progressTimer = null;

    /**
     * Milliseconds of audio per seek bar unit; onStart divides the duration by it and also passes
     * it to TickTimer.
     */
    private static int progressStep = 10;

    /**
     * A null discussion returns before any view changes, so the holder keeps whatever it last
     * showed.
     */
    public static void bindContent(final Discussion discussion, final DiscussionContentViewHolder viewHolder, final int position, final Context context) {
        if (discussion == null) {
            return;
        }

        setContentText(viewHolder, discussion.getQuestionInformation());
        bindMedia(discussion, viewHolder, position, context);
    }

    private static void setContentText(DiscussionContentViewHolder viewHolder, String content) {
        // Empty or null text hides the view. The else branch matters because the holder may belong
        // to a recycled row.
        if (!TextUtils.isEmpty(content)) {
            viewHolder.content.setVisibility(View.VISIBLE);

            viewHolder.content.setText(content);
        } else {
            viewHolder.content.setVisibility(View.GONE);
        }
    }

    private static boolean isMarked(int position) {
        return currentMark != null && currentMark.getPosition() == position;
    }

    private static void bindMedia(final Discussion discussion, final DiscussionContentViewHolder holder, final int position, final Context context) {
        // There are two layouts. Without an image, audio gets the inline player. With an image,
        // the player is hidden and audio shows only as an icon and a length.
        if (TextUtils.isEmpty(discussion.getFirstImageUrl())) {
            holder.multiMediaLayout.setVisibility(View.GONE);

            if (discussion.getAudio() == null) {
                holder.audioPanel.setVisibility(View.GONE);
            } else {
                // Rebinding the marked position restores the saved progress and moves the mark to
                // this holder, so ticks and resetUi reach the view that now shows it. Example:
                // progress 1250 shows 12", and a duration of 65400 ms shows 65".
                if (isMarked(position)) {
                    AppLog.logDebug(TAG, "Mark " + position);
                    currentMark.holder = holder;
                    holder.currentDuration.setText(currentMark.getProgress() / 100 + "\"");
                    holder.audioSeekBar.setProgress(currentMark.getProgress());
                    holder.duration.setText(currentMark.getAudio().getDurationMillis() / 1000 + "\"");
                    updatePlayIcon(holder.playButton);
                } else {
                    holder.currentDuration.setText("0\"");
                    holder.audioSeekBar.setProgress(0);
                    holder.duration.setText(discussion.getAudio().getDurationMillis() / 1000 + "\"");
                    holder.playButton.setImageResource(R.drawable.audio_post_item_play);
                }
                holder.audioPanel.setVisibility(View.VISIBLE);
                // The file path tag lets the listener check whether this view still shows the
                // playing audio; the audio tag is read back in onClick.
                holder.audioSeekBar.setTag(discussion.getAudio().getFilePath());
                holder.playButton.setTag(discussion.getAudio());
                holder.playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AudioManager audio = (AudioManager) v.getTag();
                        AppLog.logDebug(TAG, "Discussion " + audio.getFilePath() + " duration " + audio.getDurationMillis());
                        AppLog.logDebug(TAG, "Seekbar tag " + holder.audioSeekBar.getTag() + " position " + position);
                        // Tapping the marked row pauses or resumes it. Tapping another row clears
                        // the old row's views, releases everything through reset, marks the new
                        // position, and then toggles it.
                        if (isMarked(position)) {
                            togglePlayback(audio, holder, (String) holder.audioSeekBar.getTag());
                        } else {
                            if (currentMark != null) {
                                currentMark.resetUi();
                            }
                            reset();
                            currentMark = new AudioMark(audio, position, holder);
                            togglePlayback(audio, holder, (String) holder.audioSeekBar.getTag());
                        }
                    }
                });


            }
        } else {
            holder.multiMediaLayout.setVisibility(View.VISIBLE);
            holder.audioPanel.setVisibility(View.GONE);

            BitmapUtil.displayDiscussionImage(holder.contentImage, R.drawable.transparent, discussion);
            if (discussion.getAudio() != null) {
                holder.audioIcon.setVisibility(View.VISIBLE);
                holder.audioLength.setVisibility(View.VISIBLE);
                holder.audioLength.setText(discussion.getAudio().getDurationMillis() / 1000 + "\"");
            } else {
                holder.audioIcon.setVisibility(View.GONE);
                holder.audioLength.setVisibility(View.GONE);
            }

            holder.contentImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    context.startActivity(
                            new Intent(context, QuestionImageActivity.class)
                                    .putExtra("AUDIO", discussion.getAudio())
                                    .putExtra("QUESTION_THUMBNAIL_URL",
                                            discussion.getFirstThumbnailUrl())
                                    .putExtra("QUESTION_PHOTO_URL",
                                            discussion.getFirstImageUrl())
                    );
                }
            });
        }
    }


    /**
     * Chooses the next step from the player's state. The Started and Paused/PlaybackCompleted
     * branches use progressTimer, which onStart created for the current playback. Afterwards the
     * icon follows the state the player then reports.
     */
    public static void togglePlayback(AudioManager audio, DiscussionContentViewHolder holder, String tag) {
        AudioPlayer.PlayState state = player.getState();
        switch (state) {
            case End:
                player.prepare(audio, new MarkPlaybackListener(audio, holder, tag));
                break;
            case Started:
                player.pause();
                progressTimer.setPaused(true);
                break;
            case Paused:
            case PlaybackCompleted:
                player.start();
                progressTimer.setPaused(false);
                break;
            case Stopped:
                player.prepareAsync();
                break;
            default:
                player.release();
                break;
        }

        updatePlayIcon(holder.playButton);
    }

    /**
     * Shows the pause icon only while the player reports Started, and the play icon in every other
     * state; a null button is ignored.
     */
    private static void updatePlayIcon(ImageButton playButton) {
        if (playButton != null) {
            if (player.getState() == AudioPlayer.PlayState.Started) {
                playButton.setImageResource(R.drawable.audio_post_item_pause);
            } else {
                playButton.setImageResource(R.drawable.audio_post_item_play);
            }
        }
    }

    /**
     * Does nothing when no position is marked. Otherwise it clears the last marked holder's views
     * and resets all playback state.
     */
    public static void release() {
        if (currentMark != null) {
            currentMark.resetUi();
            reset();
        }
    }

}
