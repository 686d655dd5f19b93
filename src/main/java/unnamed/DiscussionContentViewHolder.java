/*
 * Looks up, once per row view, the widgets that show a discussion's text, its image with an audio
 * badge, and an inline audio player, and keeps them in public fields.
 * DiscussionContentViewHolderSetter fills these fields, and it reads the seek bar's tag to tell
 * which audio a row now shows.
 */
package unnamed;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.skin.SkinTextView;

public class DiscussionContentViewHolder {
    public SkinTextView content;

    /**
     * Image preview group. It is shown only when the discussion has an image; audioIcon and
     * audioLength then mark any attached audio.
     */
    public RelativeLayout multiMediaLayout;
    public ImageView contentImage;
    public ImageView audioIcon;
    public TextView audioLength;

    /**
     * Inline player, used instead of the image group when the discussion has no image but has
     * audio.
     */
    public LinearLayout audioPanel;
    public ImageButton playButton;
    public TextView currentDuration;
    public SeekBar audioSeekBar;
    public TextView duration;

    public DiscussionContentViewHolder(View convertView) {
        content = (SkinTextView) convertView.findViewById(R.id.tvDiscussionContent);

        multiMediaLayout = (RelativeLayout) convertView.findViewById(R.id.rlDiscussionContentMultiMedia);
        contentImage = (ImageView) convertView.findViewById(R.id.imvDiscussionContentImage);
        audioIcon = (ImageView) convertView.findViewById(R.id.imvDiscussionContentAudio);
        audioLength = (TextView) convertView.findViewById(R.id.tvDiscussionContentAudioLength);

        audioPanel = (LinearLayout) convertView.findViewById(R.id.rlDiscussionContentaudioPannel);
        playButton = (ImageButton) convertView.findViewById(R.id.imbDiscussionContentPlay);
        currentDuration = (TextView) convertView.findViewById(R.id.tvDiscussionContentCurrentDuration);
        audioSeekBar = (SeekBar) convertView.findViewById(R.id.skbDiscussionContentAudio);
        duration = (TextView) convertView.findViewById(R.id.tvDiscussionContentDuration);
    }
}
