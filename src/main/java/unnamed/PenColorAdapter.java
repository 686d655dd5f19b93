/*
 * Binds the caller's PenColorItem list to swatch views and keeps at most one item selected. A tap
 * rewrites the selected flags of the shared items, redraws the grid through notifyDataSetChanged,
 * and then reports the colour text to the listener if one is set.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.obtezo.toptutor.R;

import java.util.List;

/**
 * Grid of pen colours. A tap selects that colour alone and reports its colour text.
 */
public class PenColorAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<PenColorItem> items;
    private OnColorSelectedListener listener;

    public interface OnColorSelectedListener {
        void onColorSelected(String color);
    }

    public PenColorAdapter(Context context, List<PenColorItem> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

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
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(R.layout.item_pen_color, parent, false);
        }
        final PenColorItem item = items.get(position);
        ImageView colorView = (ImageView) view.findViewById(R.id.item_pen_color_iv);
        colorView.setImageResource(item.drawableId);
        colorView.setSelected(item.selected);
        // The listener is set again on every bind, because a recycled view would otherwise still
        // point at the item it showed before.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (PenColorItem other : items) {
                    // Items are compared by identity: tapping position 2 of five leaves only item
                    // 2 selected, even when two items share a colour text.
                    other.selected = other == item;
                }
                notifyDataSetChanged();
                // The listener may be unset; the selection still changes without it.
                if (listener != null) {
                    listener.onColorSelected(item.color);
                }
            }
        });
        return view;
    }
}
