/*
 * Records the user id at construction and compares it with the current one on each resume, with 0
 * standing for signed out.
 */
package unnamed;

import android.app.Activity;

import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

/**
 * Keeps the pad main screen in step with the account: on each resume, when another user has signed
 * in or out since the last one, it posts a NavigationRefreshEvent so the navigation starts over.
 */
public class ContentManager {
    private final Activity activity;
    private int userId;

    public ContentManager(Activity activity) {
        this.activity = activity;
        this.userId = currentUserId();
    }

    public void resume() {
        int now = currentUserId();
        // While the activity is finishing it neither posts nor stores the new id, so a later
        // resume still sees the change.
        if (now != userId && !activity.isFinishing()) {
            userId = now;
            EventBus.getDefault().post(new NavigationRefreshEvent());
        }
    }

    private static int currentUserId() {
        // Signed out maps to 0, so going from user 5 to signed out counts as a change.
        return ObtezoUtils.isLoggedIn() ? UserInfo.getInstance().getUserId() : 0;
    }
}
