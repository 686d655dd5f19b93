/*
 * Builds the settings list from fixed titles, details and icons, one row per title. The first
 * SWITCH_ITEM_COUNT rows show a switch wired to the caller's listener and initial state at the
 * same index. The remaining rows show an arrow or neither, depending on the row position.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.view.Switch;

public class SettingsAdapter extends BaseAdapter {
    private Context context;
    private String[] titles;
    private String[] details;
    private int[] icons;
    /**
     * Read by position only for the first SWITCH_ITEM_COUNT rows, so both caller arrays need at
     * least that many entries.
     */
    private boolean[] switchStates;
    private CompoundButton.OnCheckedChangeListener[] switchListeners;
    public static final int SWITCH_ITEM_COUNT = 3;

    public SettingsAdapter(Context context, CompoundButton.OnCheckedChangeListener[] switchListeners, boolean[] switchStates) {
        this.context = context;

        titles = new String[] { "震动提醒", "铃声提醒", "自动推荐", "清空缓存", "关于" };
        details = new String[] { "是否开启震动提醒", "是否开启声音提醒", "自动推荐合适的老师", "该操作将删除您所有的问题", "如何使用阿凡题", "阿凡题官方QQ群及微博" };
        icons = new int[] { R.drawable.settings_shake, R.drawable.settings_sound, R.drawable.settings_wb_auto_recommend, R.drawable.settings_clear_data, R.drawable.settings_about };

        this.switchListeners = switchListeners;
        this.switchStates = switchStates;
    }

    @Override
    public int getCount() {
        // The row count follows titles, so five rows are shown.
        return titles.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call inflates a fresh view and ignores convertView, so no switch listener or
        // visibility state carries over from a recycled row.
        return buildItemView(position);
    }

    private View buildItemView(int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_settings, null);

        TextView title = (TextView) view.findViewById(R.id.tvItemSettingsTitle);
        TextView detail = (TextView) view.findViewById(R.id.tvItemSettingsDetail);
        ImageView icon = (ImageView) view.findViewById(R.id.ivItemSettingsIcon);
        ImageView arrow = (ImageView) view.findViewById(R.id.ivItemSettingsArrow);

        title.setText(titles[position]);
        detail.setText(details[position]);
        icon.setImageResource(icons[position]);

        Switch switchBtn = (Switch) view.findViewById(R.id.swItemSettingSwitch);

        // Rows 0 to 2 show a switch in place of the arrow; the listener is set before the initial
        // checked state is applied.
        if (position < SWITCH_ITEM_COUNT) {
            switchBtn.setVisibility(View.VISIBLE);
            arrow.setVisibility(View.GONE);
            switchBtn.setOnCheckedChangeListener(switchListeners[position]);
            switchBtn.setChecked(switchStates[position]);
        }
        // 特殊处理条目也可以通过条目位置来区分
        switch (position) {
            // Row 3 shows neither an arrow nor a switch.
            case 3:
                arrow.setVisibility(View.GONE);
                switchBtn.setVisibility(View.GONE);
                break;
            // Falls through to the next case, so row 4 shows the arrow and hides the switch.
            case 4:
                // 关于一行
            case 5:
                arrow.setVisibility(View.VISIBLE);
                switchBtn.setVisibility(View.GONE);
                break;
        }

        return view;
    }

}
