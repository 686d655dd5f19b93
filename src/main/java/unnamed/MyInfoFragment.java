/*
 * TabFragment asks createContent for the tab's content, which here is always a new
 * PersonalityFragment; create is a plain factory.
 */
package unnamed;

import android.support.v4.app.Fragment;

import com.obtezo.zuoyeshenqi.afanti.fragment.PersonalityFragment;

/**
 * The pad main screen's tab showing the signed-in user's page (the phone's 我的 tab).
 */
public class MyInfoFragment extends TabFragment {

    public static MyInfoFragment create() {
        return new MyInfoFragment();
    }

    @Override
    protected Fragment createContent() {
        return new PersonalityFragment();
    }
}
