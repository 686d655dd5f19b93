/*
 * Turns playback timestamps into offsets from startTime, choosing the unit from the digit count of
 * the current model's timestamp.
 */
package unnamed;

import com.obtezo.zuoyeshenqi.afanti.fragment.WhiteBoardPlaybackFragment;

public class WhiteBoardReplayFragment extends WhiteBoardPlaybackFragment  {
    @Override
    protected int toRelativeTime(long timeStamp) {
        // 16-digit timestamps are scaled by 1000 relative to startTime
        return String.valueOf(currentModel.getTimestamp()).length() == 16 ?
                (int) ((timeStamp - startTime * 1000L) / 1000) : (int) (timeStamp - startTime);
    }
}
