/*
 * Builds the pad navigation list from PadMainActivity.tabNames, paired by index with NAMES and
 * ICONS, and keeps one row selected. onCreateView inflates the layout, binds NavigationAdapter to
 * the list and calls reset, which rebuilds the rows and fills in the user name. A row tap goes
 * through setSelectedTab and then posts a TabSwitchEvent on the default EventBus. The items list
 * is shared by the fragment and its inner adapter, so every change to it is followed by
 * notifyDataSetChanged. updateNavigation and refresh leave the name alone until the view exists.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.pad.main.PadMainActivity;
import com.obtezo.zuoyeshenqi.afanti.pad.main.pojo.NavigationItemPojo;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The pad main screen's left navigation: the signed-in user's name on top, then one row a tab of
 * PadMainActivity.tabNames (the home row selected first). Choosing a row marks it and posts a
 * TabSwitchEvent, which the screen answers by showing that tab.
 */
public class NavigationFragment extends Fragment {
    /**
     * Row labels are taken by position: tab i of PadMainActivity.tabNames gets NAMES[i] and
     * ICONS[i], so the three arrays must stay in the same order. reset throws
     * ArrayIndexOutOfBoundsException if tabNames ever has more than five entries.
     */
    private static final String[] NAMES = {"我的", "首页", "课程", "历史", "练习"};
    private static final int[] ICONS = {
            R.drawable.skin_normal_bottom_tab_personality_selector,
            R.drawable.skin_normal_bottom_tab_home_selector,
            R.drawable.skin_normal_bottom_tab_booking_course_selector,
            R.drawable.skin_normal_bottom_tab_tutor_selector,
            R.drawable.skin_normal_bottom_tab_practice_selector};

    /**
     * Rows in display order, owned by this fragment and read by NavigationAdapter; only reset and
     * setSelectedTab change it.
     */
    private final List<NavigationItemPojo> items = new ArrayList<>();
    private final NavigationAdapter adapter = new NavigationAdapter();
    private TextView nameView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pad_navigation, container, false);
        nameView = (TextView) view.findViewById(R.id.tv_navigation_name);
        ListView listView = (ListView) view.findViewById(R.id.lv_navigation);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The row's id is its tab name from tabNames, which is what TabSwitchEvent
                // carries.
                String tab = items.get(position).id;
                // The row is marked before the event is posted, so the highlight moves even if
                // nothing handles the event.
                setSelectedTab(tab);
                EventBus.getDefault().post(new TabSwitchEvent(tab));
            }
        });
        // Runs on every view creation, so a recreated view starts again with the home row selected
        // rather than the last tab.
        reset();
        return view;
    }

    /** Back to the first state: the home row selected, the user's name read again. */
    public void reset() {
        items.clear();
        for (int i = 0; i < PadMainActivity.tabNames.length; i++) {
            // Index 1 is the home row ("首页"), the only row created selected.
            items.add(new NavigationItemPojo(PadMainActivity.tabNames[i], NAMES[i], ICONS[i], i == 1));
        }
        adapter.notifyDataSetChanged();
        updateNavigation();
    }

    public void setSelectedTab(String tab) {
        for (NavigationItemPojo item : items) {
            // Exactly one row ends up selected when tab matches an id; with an unknown tab every
            // row is cleared.
            item.isSelected = item.id.equals(tab);
        }
        adapter.notifyDataSetChanged();
    }

    /** Shows the signed-in user's name again (after a login or a profile change). */
    public void updateNavigation() {
        // Null until onCreateView has run, so calls before that change nothing; reset, called from
        // onCreateView, fills the name in then.
        if (nameView != null) {
            nameView.setText(ObtezoUtils.isLoggedIn() ? UserInfo.getInstance().getDisplayName() : "未登录");
        }
    }

    public void refresh() {
        // Only the name is refreshed; the rows and the selected row stay as they are.
        updateNavigation();
    }

    class NavigationAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows keep their old text, drawable and selected state, so every field below
            // is set again on each call.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pad_navigation, parent, false);
            }
            NavigationItemPojo item = items.get(position);
            TextView text = (TextView) convertView.findViewById(R.id.tv_navigation_item);
            text.setText(item.name);
            // The icon goes above the label, because the second argument is the top drawable.
            text.setCompoundDrawablesWithIntrinsicBounds(0, item.resourceId, 0, 0);
            // A TextView's selected state also reaches its compound drawables, which is how the
            // selector icons switch to their chosen look.
            text.setSelected(item.isSelected);
            return convertView;
        }
    }
}
