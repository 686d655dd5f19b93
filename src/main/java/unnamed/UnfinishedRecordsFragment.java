/*
 * Shows the signed-in user's unfinished practices from local storage through
 * PracticeUnfinishedAdapter, with pulling disabled and a footer below the list. The list is read
 * once when the view is built and again on each refresh call. After either load, the empty image
 * and the list swap visibility depending on whether any record exists. Deletions inside the
 * adapter reload its items but do not update the empty state here.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.util.List;

/**
 * 未完成练习 Fragment
 */
public class UnfinishedRecordsFragment extends Fragment {

    private PullToRefreshListView listView;

    private PracticeUnfinishedAdapter adapter;

    private ImageView emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_practice_records, container, false);

        listView = (PullToRefreshListView) root.findViewById(R.id.records_list);
        // disable pull refresh
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        // 空view
        emptyView = (ImageView) root.findViewById(R.id.practice_empty_view);

        // Inflated without a parent and attached as a list footer. It is not counted in
        // adapter.getCount.
        View footerView = inflater.inflate(R.layout.footer_practice_records_unfisehd, null);
        ((ListView) listView.getRefreshableView()).addFooterView(footerView);

        // The initial items are read straight from storage for the current user id.
        adapter = new PracticeUnfinishedAdapter(getActivity(),
                LoadingPageDao.getDefaultInstance().loadWbPractices(UserInfo.getInstance().userID));
        listView.setAdapter(adapter);

        // 是否展示空功能
        updateEmptyState(adapter.getCount());

        return root;
    }

    private void updateEmptyState(int count) {
        if (count > 0) {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        } else {
            // Uses the unfinished-specific empty image. The history fragment shares this layout
            // but sets a different drawable.
            emptyView.setImageResource(R.drawable.practice_records_unfished_empty);
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
    }

    public void refresh() {
        List<PracticeTmpPojo> practices = LoadingPageDao.getDefaultInstance()
                .loadWbPractices(UserInfo.getInstance().userID);
        // Replaces the whole list, then recomputes the empty state from the new count.
        adapter.setItems(practices);

        updateEmptyState(adapter.getCount());
    }
}
