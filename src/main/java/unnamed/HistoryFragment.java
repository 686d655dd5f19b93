/*
 * Pad tab whose createContent returns a new HistoryCourseFragment on each call; create() is its
 * factory.
 */
package unnamed;

import android.support.v4.app.Fragment;

/**
 * The pad main screen's tab showing the past courses.
 */
public class HistoryFragment extends TabFragment {

    public static HistoryFragment create() {
        return new HistoryFragment();
    }

    @Override
    protected Fragment createContent() {
        return new HistoryCourseFragment();
    }
}
