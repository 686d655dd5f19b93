/*
 * Holds the rows in a replaceable ArrayList and answers BaseAdapter's count, item and id queries
 * from it. getView is routed to the subclass's createView. The inflater comes either from the
 * Context constructor or lazily from getInflater.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Base of list adapters over an ArrayList of items; subclasses build each row in createView.
 */
public abstract class TypedListAdapter<T> extends BaseAdapter {

    protected ArrayList<T> items;

    private LayoutInflater inflater;

    public TypedListAdapter() {
        items = new ArrayList<T>();
    }

    public TypedListAdapter(Context context) {
        this();
        inflater = LayoutInflater.from(context);
    }

    /**
     * Creates the inflater lazily for adapters made with the no-argument constructor. The first
     * context given is kept and later ones are ignored.
     */
    protected LayoutInflater getInflater(Context context) {
        if (inflater == null) {
            inflater = LayoutInflater.from(context);
        }
        return inflater;
    }

    public void setItems(ArrayList<T> items) {
        // The list is used as given, null included; getCount then reports 0 until getItems makes a
        // new empty list.
        this.items = items;
        notifyDataSetChanged();
    }

    public ArrayList<T> getItems() {
        if (items == null) {
            items = new ArrayList<T>();
        }
        return items;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public T getItem(int position) {
        // Positions past the end give null rather than an exception.
        return items != null && position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so ids do not follow an item when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createView(position, convertView, parent);
    }

    protected abstract View createView(int position, View convertView, ViewGroup parent);
}
