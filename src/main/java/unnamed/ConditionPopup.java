/*
 * A drop-down popup that shows a grid of choices from a MappedStringList and highlights one
 * selected position. The caller fills it with setConditions, tags it with a condition type, and
 * shows it anchored under a view. Tapping a cell stores the position, redraws the grid if the
 * position changed, reports that entry's value and label plus the type to the listener, and then
 * dismisses the popup. Tapping the outside area view also dismisses it. The adapter reads the
 * shared conditions and selectedPosition fields each time it draws.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obtezo.toptutor.R;

public class ConditionPopup {
    private Context context;
    private PopupWindow popupWindow;
    private MappedStringList conditions;
    private ConditionAdapter conditionAdapter;
    /**
     * Stays -1 until setConditionType is called; it is only stored, returned by the getter and
     * passed to the listener.
     */
    private int conditionType = -1;
    private GridView gridView;
    /**
     * Index into conditions of the highlighted cell. It starts at 0, so the first entry is
     * highlighted before any setConditions call or tap.
     */
    private int selectedPosition = 0;
    private OnConditionSelectListener onSelectListener;

    public ConditionPopup(Context context){
        this.context = context;
        // Starting with an empty list keeps the adapter's count at zero until setConditions
        // supplies data.
        conditions = new MappedStringList();
        initView();
    }

    private void initView(){
        View contentView = LayoutInflater.from(context).inflate(R.layout.layout_composition_condition, null, false);
        gridView = (GridView) contentView.findViewById(R.id.gv_condition);
        contentView.findViewById(R.id.view_outside).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopup();
            }
        });
        conditionAdapter = new ConditionAdapter();
        gridView.setAdapter(conditionAdapter);
        gridView.setSelector(R.color.transparent);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The grid is redrawn only when the selection moves, but the listener still fires
                // when the same cell is tapped again.
                if(selectedPosition != position){
                    selectedPosition = position;
                    conditionAdapter.notifyDataSetChanged();
                }
                if(onSelectListener != null){
                    onSelectListener.onConditionSelected(conditions.getValue(selectedPosition), conditions.getLabel(selectedPosition), conditionType);
                }
                popupWindow.dismiss();
            }
        });
        // Full width, height fitted to the grid, and not focusable.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popupWindow.setTouchable(true);
        // A drawable built from a null bitmap gives the window a background that draws nothing.
        popupWindow.setBackgroundDrawable(new BitmapDrawable(context.getResources(), (Bitmap) null));
        popupWindow.setAnimationStyle(R.style.pop_window_animation);
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener){
        popupWindow.setOnDismissListener(listener);
    }

    /**
     * The label picks the initial selection. For labels a, b, c and label "b", the position
     * becomes 1. An empty label gives 0. A label that matches nothing, or an empty list, leaves
     * the old position. If several entries match, the last one wins.
     */
    public void setConditions(MappedStringList list, String label){
        this.conditions = list;
        for(int index = 0; index < list.size(); index++){
            String itemLabel = list.getLabel(index);
            if(TextUtils.isEmpty(label)){
                selectedPosition = 0;
            }else{
                if(TextUtils.equals(label, itemLabel)){
                    selectedPosition = index;
                }
            }
        }
        conditionAdapter.notifyDataSetChanged();
    }

    public void setConditionType(int type){
        this.conditionType = type;
    }

    public void showAsDropDown(View v, int x, int y){
        popupWindow.showAsDropDown(v, x, y);
    }

    public void setOnConditionSelectedListener(OnConditionSelectListener onSelectListener){
        this.onSelectListener = onSelectListener;
    }

    public int getConditionType(){
        return this.conditionType;
    }

    /**
     * The null check lets this be called at any time, including from the outside-area click.
     */
    public void dismissPopup(){
        if(popupWindow != null){
            popupWindow.dismiss();
        }
    }

    public boolean isShowing(){
        return popupWindow != null && popupWindow.isShowing();
    }

    class ViewHolder{
        TextView textView;
    }

    /**
     * Shows each entry's value, not its label, so labels are only reported through the listener.
     */
    class ConditionAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            return conditions.size();
        }

        @Override
        public Object getItem(int position) {
            return conditions.getValue(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled cells reuse the TextView cached in the tag, so only new cells inflate the
            // item layout.
            if(convertView == null){
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_condition, null , false);
                holder.textView = (TextView) convertView.findViewById(R.id.tv_condition);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
            }
            // The selected cell gets green text and the selected shape; every other cell is reset
            // to dark grey with the unselected shape, so recycled views do not keep an old
            // highlight.
            if(position == selectedPosition){
                holder.textView.setTextColor(Color.parseColor("#4fbe00"));
                holder.textView.setBackgroundResource(R.drawable.shape_item_condition_bg);
            }else{
                holder.textView.setTextColor(Color.parseColor("#2C3544"));
                holder.textView.setBackgroundResource(R.drawable.shape_item_comdition_unselect);
            }
            holder.textView.setText(conditions.getValue(position));
            return convertView;
        }
    }

    /**
     * Receives the value and label at the tapped position, plus the type set with
     * setConditionType.
     */
    public interface OnConditionSelectListener{
        void onConditionSelected(String value, String label, int type);
    }
}
