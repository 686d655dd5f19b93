package unnamed;

import android.app.Activity;
import android.support.v4.app.Fragment;

public class ListenerFragment extends Fragment {
    protected PayCallback listener;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement PayCallback, or this cast throws.
        listener = (PayCallback) activity;
    }
}
