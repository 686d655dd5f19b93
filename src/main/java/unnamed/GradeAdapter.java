/*
 * Renders grade names from the inherited items list and highlights the row whose text equals the
 * selected grade. In VIP mode it also shows an icon on grades found in a second list.
 * setSelectedGrade triggers a redraw. setShowVip and setVipItems do not, so their changes only
 * show on the next bind.
 */
package unnamed;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtezo.toptutor.R;

import java.util.ArrayList;
import java.util.Iterator;

public class GradeAdapter extends ArrayItemAdapter<String> {
    private String selectedGrade;
    private boolean showVip = false;
    /**
     * These are the grades that get the VIP icon when showVip is on. Each is matched to a row by
     * exact string equality.
     */
    private ArrayList<String> items2;

    public void setShowVip(boolean showVip) {
        this.showVip = showVip;
    }
    public void setVipItems(ArrayList<String> items2) {
        this.items2 = items2;
    }
    public void setSelectedGrade(String selected) {
        selectedGrade = selected;
        notifyDataSetChanged();
    }

    public String getSelectedGrade() {
        return selectedGrade;
    }



    public class ViewHolder {
        TextView textView;
        LinearLayout container;
        ImageView vipIcon;

        public ViewHolder(View view) {
            textView = (TextView) view.findViewById(R.id.tv_text);
            container = (LinearLayout) view.findViewById(R.id.ll_body);
            vipIcon = (ImageView) view.findViewById(R.id.iv_vip);
        }
    }

    @Override
    public View createView(int position, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // A recycled view without a tag is inflated again rather than cast.
        if ((view != null) && (view.getTag() != null)) {
            viewHolder = (ViewHolder) view.getTag();
        } else {
            view = getInflater(viewGroup.getContext()).inflate(R.layout.list_cell_grade, null);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        }

        String text = items.get(position);
        if (!TextUtils.isEmpty(text)) {
            viewHolder.textView.setText(text);
            if (text.equals(selectedGrade)) {
                // In VIP mode the container background is never set here, so only the text colour
                // marks the selected grade.
                if (!showVip) {
                    viewHolder.container.setBackgroundResource(R.color.real_white);
                }
                viewHolder.textView.setTextColor(viewGroup.getContext().getResources().getColor(R.color.skin_normal_special_text_color));
            } else {
                if (!showVip) {
                    viewHolder.container.setBackgroundResource(R.color.live_grade_bg);
                }

                viewHolder.textView.setTextColor(viewGroup.getContext().getResources().getColor(R.color.live_status_black));
            }

            // The icon is hidden first so a recycled row does not keep it. The loop then shows it
            // only on an exact match and stops at the first one.
            viewHolder.vipIcon.setVisibility(View.GONE);
            if (showVip) {
                if (items2 != null && items2.size() > 0) {
                    Iterator<String> iterator = items2.iterator();
                    while (iterator.hasNext()) {
                        if (text.equals(iterator.next())) {
                            viewHolder.vipIcon.setVisibility(View.VISIBLE);
                            break;
                        }
                    }
                }
            }
        }

        return view;
    }
}
