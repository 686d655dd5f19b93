/*
 * Wraps any adapter it is given in a WrapperAdapter whose positions run as header cells, item
 * cells, padding cells, then footer cells, with each header or footer owning a full row of
 * columns() cells. Column 0 of such a row holds the real view inside a FullWidthLayout that
 * stretches across the grid; the row's other cells are invisible PlaceholderViews that match its
 * height. Adding a header or footer, or changing the column count, notifies the wrapper so the
 * counts are recomputed. Clicks are mapped back to item positions by subtracting the header cells.
 */
package com.obtezo.zuoyeshenqi.afanti.diagnosis.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A GridView with header and footer rows: each header or footer fills a whole row (the rest of
 * the row's cells are empty), like ListView's. The wrapped adapter counts those cells (the
 * first item is at headers * numColumns); item clicks are reported from the first item.
 */
public class GridViewWithHeaderAndFooter extends GridView {

    private final List<View> headers = new ArrayList<View>();
    private final List<View> footers = new ArrayList<View>();
    /**
     * Null until setAdapter receives a non-null adapter; while it is null, the add methods and
     * setNumColumns skip notifying.
     */
    private WrapperAdapter wrapper;
    /** Set from the constructor's attributes too, so it has no initializer. */
    private int requestedColumns;

    public GridViewWithHeaderAndFooter(Context context) {
        super(context);
    }

    public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addHeaderView(View v) {
        // A header added after the adapter triggers a refresh; one added before is simply counted
        // once the adapter is set.
        headers.add(v);
        if (wrapper != null) {
            wrapper.notifyDataSetChanged();
        }
    }

    public void addFooterView(View v) {
        footers.add(v);
        if (wrapper != null) {
            wrapper.notifyDataSetChanged();
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Each call builds a fresh wrapper, and passing null clears it.
        wrapper = adapter == null ? null : new WrapperAdapter(adapter);
        super.setAdapter(wrapper);
    }

    /** The listener hears item positions counted from the first item; header and footer cells are not reported. */
    @Override
    public void setOnItemClickListener(final OnItemClickListener listener) {
        super.setOnItemClickListener(listener == null ? null : new OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // With 1 header and 3 columns, grid position 5 becomes item 2. Positions 0 to 2
                // give negative values, and padding or footer positions give values at or past the
                // inner count; neither reaches the listener.
                int itemPosition = position - headers.size() * columns();
                if (wrapper != null && itemPosition >= 0 && itemPosition < wrapper.inner.getCount()) {
                    listener.onItemClick(parent, view, itemPosition, id);
                }
            }
        });
    }

    @Override
    public void setNumColumns(int numColumns) {
        // Kept because getNumColumns can report a non-positive value before layout, and columns()
        // then falls back to this.
        requestedColumns = numColumns;
        super.setNumColumns(numColumns);
        if (wrapper != null) {
            // Header and footer cell counts scale with the column count, so the wrapper must
            // recount.
            wrapper.notifyDataSetChanged();
        }
    }

    /** The laid-out column count, or before the first layout the requested one. */
    private int columns() {
        int n = getNumColumns();
        if (n > 0) {
            return n;
        }
        // Falls back to 1 when neither value is positive; a header then takes one cell per row.
        return requestedColumns > 0 ? requestedColumns : 1;
    }

    /** A cell as wide as the grid, so a header or footer spans its row. */
    private class FullWidthLayout extends FrameLayout {
        FullWidthLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The grid's inner width. Before the grid is measured this is 0, and the cell keeps
            // the spec it was given.
            int width = GridViewWithHeaderAndFooter.this.getMeasuredWidth()
                    - GridViewWithHeaderAndFooter.this.getPaddingLeft() - GridViewWithHeaderAndFooter.this.getPaddingRight();
            if (width > 0) {
                // An UNSPECIFIED mode becomes EXACTLY so the cell really takes that width; any
                // other mode is kept with the new size.
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? MeasureSpec.EXACTLY : MeasureSpec.getMode(widthMeasureSpec));
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /** An empty cell that takes the height of the row's header or footer. */
    private class PlaceholderView extends View {
        private final View owner;

        PlaceholderView(Context context, View owner) {
            super(context);
            this.owner = owner;
            setVisibility(INVISIBLE);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Copies the owner's last measured height, which is 0 before the owner is first
            // measured, so the row's other cells match the header or footer.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), owner.getMeasuredHeight());
        }
    }

    private class WrapperAdapter extends BaseAdapter {
        private final ListAdapter inner;

        WrapperAdapter(ListAdapter inner) {
            this.inner = inner;
            // Forwards the inner adapter's change and invalidation so the grid refreshes when only
            // the inner data changes.
            inner.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        private int itemCells() {
            // Items are followed by empty cells up to the end of their last row.
            int n = columns();
            int count = inner.getCount();
            // Padding is added only when there are footers, so footers start on a fresh row: 7
            // items in 3 columns give (7+2)/3*3 = 9 cells. Without footers, the last row may end
            // short.
            return footers.isEmpty() ? count : (count + n - 1) / n * n;
        }

        @Override
        public int getCount() {
            int n = columns();
            // With 2 headers, 7 items, 1 footer and 3 columns: 6 + 9 + 3 = 18 cells.
            return headers.size() * n + itemCells() + footers.size() * n;
        }

        @Override
        public Object getItem(int position) {
            int itemPosition = position - headers.size() * columns();
            return itemPosition >= 0 && itemPosition < inner.getCount() ? inner.getItem(itemPosition) : null;
        }

        @Override
        public long getItemId(int position) {
            int itemPosition = position - headers.size() * columns();
            return itemPosition >= 0 && itemPosition < inner.getCount() ? inner.getItemId(itemPosition) : -1;
        }

        @Override
        public boolean isEnabled(int position) {
            int itemPosition = position - headers.size() * columns();
            return itemPosition >= 0 && itemPosition < inner.getCount() && inner.isEnabled(itemPosition);
        }

        @Override
        public boolean areAllItemsEnabled() {
            // False because isEnabled reports header, footer and padding cells as disabled.
            return false;
        }

        @Override
        public int getViewTypeCount() {
            // One extra type is counted for the wrapper's own cells. Those cells report
            // IGNORE_ITEM_VIEW_TYPE, so they are never recycled or handed back as convertView.
            return inner.getViewTypeCount() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            int itemPosition = position - headers.size() * columns();
            if (itemPosition >= 0 && itemPosition < inner.getCount()) {
                return inner.getItemViewType(itemPosition);
            }
            return IGNORE_ITEM_VIEW_TYPE;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int n = columns();
            int headerCells = headers.size() * n;
            if (position < headerCells) {
                // position / n picks the header and position % n the column; with 3 columns,
                // position 4 is header 1, column 1, which becomes a placeholder.
                return fixedCell(headers.get(position / n), position % n, parent);
            }
            int itemPosition = position - headerCells;
            if (itemPosition < inner.getCount()) {
                // convertView can be passed straight through because only the inner adapter's
                // types are recycled.
                return inner.getView(itemPosition, convertView, parent);
            }
            if (itemPosition < itemCells()) {
                // Each padding cell is a fresh invisible view.
                View empty = new View(parent.getContext());
                empty.setVisibility(INVISIBLE);
                return empty;
            }
            // Counted from the end of the padded items, then split into row and column the same
            // way as headers.
            int footerPosition = itemPosition - itemCells();
            return fixedCell(footers.get(footerPosition / n), footerPosition % n, parent);
        }

        private View fixedCell(View fixed, int column, ViewGroup parent) {
            // Only column 0 holds the real view; the other columns only reserve height.
            if (column > 0) {
                return new PlaceholderView(parent.getContext(), fixed);
            }
            // A view can have only one parent, so the header or footer is detached from its
            // previous cell before moving into the new one.
            if (fixed.getParent() instanceof ViewGroup) {
                ((ViewGroup) fixed.getParent()).removeView(fixed);
            }
            FullWidthLayout cell = new FullWidthLayout(parent.getContext());
            cell.addView(fixed);
            return cell;
        }
    }
}
