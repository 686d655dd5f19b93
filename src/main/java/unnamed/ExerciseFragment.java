/*
 * Pad tab whose createContent returns a new PracticeMainFragment on each call; create() is its
 * factory.
 */
package unnamed;

import android.support.v4.app.Fragment;

import com.obtezo.zuoyeshenqi.afanti.practice.PracticeMainFragment;

/**
 * The pad main screen's tab showing the practice page (the phone's 练习 tab).
 */
public class ExerciseFragment extends TabFragment {

    public static ExerciseFragment create() {
        return new ExerciseFragment();
    }

    @Override
    protected Fragment createContent() {
        return new PracticeMainFragment();
    }
}
