/*
 * Compares the tapped user's id with the signed-in user's id to pick the screen, then passes
 * either a tab name or the User object as an intent extra.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.obtezo.zuoyeshenqi.afanti.activity.MainActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.PersonalityOthersActivity;
import com.obtezo.zuoyeshenqi.afanti.basicclass.User;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

/**
 * Opens a user's profile when an avatar or name is tapped: another user's profile screen, or the
 * user's own tab of the main screen for the current user. A null user opens nothing.
 */
public class ProfileClickListener implements View.OnClickListener {

    private final User user;
    private final Activity activity;

    public ProfileClickListener(User user, Activity activity) {
        this.user = user;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // A missing activity also ends the tap without effect, since no screen could be started.
        if (user == null || activity == null) {
            return;
        }
        // For the signed-in user, the main screen opens on the tab that ActivityRouter names for
        // TARGET_MINE, under the "TARGET_TAB" extra.
        if (UserInfo.getInstance().getUserId() == user.getUserId()) {
            activity.startActivity(new Intent(activity, MainActivity.class)
                    .putExtra("TARGET_TAB", ActivityRouter.getTabName(ActivityRouter.TARGET_MINE)));
        } else {
            activity.startActivity(new Intent(activity, PersonalityOthersActivity.class)
                    .putExtra("USER", user));
        }
    }
}
