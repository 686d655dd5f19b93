/*
 * Shows a fixed screen: it inflates the server-answer layout with no parent, so the layout's root
 * params are ignored, and binds no views.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtezo.toptutor.R;

public class ServerAnswerFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_server_answer, null,
                false);
        return view;
    }
}
