/*
 * Pad tab whose createContent returns a new IndexFragment on each call; create() is the factory
 * callers use.
 */
package unnamed;

import android.support.v4.app.Fragment;

import com.obtezo.zuoyeshenqi.afanti.index.IndexFragment;

/**
 * The pad main screen's tab showing the home page (the phone's 首页 tab).
 */
public class HomeFragment extends TabFragment {

    public static HomeFragment create() {
        return new HomeFragment();
    }

    @Override
    protected Fragment createContent() {
        return new IndexFragment();
    }
}
