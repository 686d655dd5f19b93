package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's fragments. The hosting screen hands the Back key to its current fragment
 * through handleBack; by default Back closes the screen.
 */
public class BaseFragment extends Fragment implements AnalyticsNameProvider {

    public void handleBack() {
        onBackPressed();
    }

    public void onBackPressed() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    public String getAnalyticsName() {
        return getClass().getSimpleName();
    }
}
