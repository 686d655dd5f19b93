/*
 * Base fragment for a pad tab. Its view is an empty FrameLayout with a fixed id, and a subclass
 * supplies the tab's real fragment through createContent, which is added into that frame as a
 * child fragment. onTabShown is an empty hook for subclasses to override.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obtezo.toptutor.R;

/**
 * A tab of the pad main screen (PadMainActivity). A tab that brings no view of its own shows the
 * fragment createContent gives, once, as its child. onTabShown runs when a hidden tab is shown again.
 */
public abstract class TabFragment extends Fragment {

    protected Fragment createContent() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        frame.setId(R.id.pad_tab_content);
        return frame;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After recreation the child fragment manager restores the earlier child, so a new one is
        // added only when the frame is empty, which keeps the frame to one child.
        if (getChildFragmentManager().findFragmentById(R.id.pad_tab_content) == null) {
            Fragment content = createContent();
            if (content != null) {
                getChildFragmentManager().beginTransaction().add(R.id.pad_tab_content, content).commit();
            }
        }
    }

    public void onTabShown() {
    }
}
