/*
 * Converts density-independent pixels to whole screen pixels.
 */
package unnamed;

import android.content.Context;

public class DisplayUtils {

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 +
        // 0.5, which is 5 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
