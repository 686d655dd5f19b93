/*
 * Gives whiteboard fragments a shared board-type field and a Back hook. The host calls handleBack,
 * which calls onBackPressed, and a subclass overrides onBackPressed to stay on the screen instead
 * of finishing it.
 */
package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.obtezo.zuoyeshenqi.afanti.whiteboard.framework.api.WBConfig;

/**
 * Base of the whiteboard screens' fragments. The hosting screen sets the session kind and hands
 * the Back key to its current fragment through handleBack; by default Back closes the screen.
 */
public class BaseFragment extends Fragment implements AnalyticsNameProvider {

    /** The kind of whiteboard session the hosting screen runs, set before the fragment is shown. */
    protected WBConfig.WhiteBoardType boardType;

    public void setWhiteBoardType(WBConfig.WhiteBoardType boardType) {
        this.boardType = boardType;
    }

    /**
     * Both setters write the same field, so either name may be used.
     */
    public void setBoardType(WBConfig.WhiteBoardType boardType) {
        this.boardType = boardType;
    }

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
        // Uses the runtime class, so each subclass reports its own simple name without overriding
        // this method.
        return getClass().getSimpleName();
    }
}
