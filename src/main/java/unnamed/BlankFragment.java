package unnamed;

import android.support.v4.app.Fragment;

/**
 * A simple {@link Fragment} subclass.
 */
public class BlankFragment extends Fragment {


    /**
     * Fragments are re-created through this public no-argument constructor, so it must stay.
     */
    public BlankFragment() {
        // Required empty public constructor
    }


}
