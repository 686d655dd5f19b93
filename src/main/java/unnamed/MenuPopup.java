/*
 * Dropdown menu popup that lists MenuItem2 entries in a ListView at a fixed 170dp width. Callers
 * fill it with setItems after construction and register a listener. Tapping an item dismisses the
 * popup and passes the position and item to that listener.
 */
package unnamed;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obtezo.toptutor.R;

import java.util.ArrayList;

public class MenuPopup extends BasePopup implements AdapterView.OnItemClickListener {
    private ListView listView;
    private MenuItemAdapter adapter;
    private OnMenuItemClickListener listener;

    public MenuPopup(Context context) {
        super(context);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.popup_menu;
    }

    @Override
    protected void setupView(View view) {
        super.setupView(view);

        listView = (ListView) view.findViewById(R.id.listview);
        listView.setOnItemClickListener(this);

        // The adapter is created here, during the base constructor, so setItems works on any
        // constructed popup.
        adapter = new MenuItemAdapter();
        listView.setAdapter(adapter);

        // 170dp is converted with the display density, giving 510px at density 3. The height wraps
        // the list.
        setWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 170, context.getResources().getDisplayMetrics()));
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        setBackgroundDrawable(context.getResources().getDrawable(R.drawable.menu_bg));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MenuItem2 item = adapter.getItem(position);

        // With no listener, or a null item at that position, the tap neither dismisses the popup
        // nor reports anything.
        if (item != null && listener != null) {
            dismiss();
            listener.onMenuItemClick(position, item);
        }
    }

    public void setItems(ArrayList<MenuItem2> items) {
        adapter.setItems(items);
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnMenuItemClickListener {
        void onMenuItemClick(int position, MenuItem2 item);
    }

    /**
     * Plain holder for a menu entry: a numeric id, a label and an arbitrary tag for the caller's
     * use.
     */
    public static class MenuItem2 {
        private int id;
        private String label;
        private Object tag;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public Object getTag() {
            return tag;
        }

        public void setTag(Object tag) {
            this.tag = tag;
        }
    }
}
