/*
 * Keeps a list of items for a list adapter and reports its size and entries. Each add, insert,
 * remove or clear is followed by a data-set-changed notification so the attached view redraws. The
 * LayoutInflater is fetched from the system service on first use and cached.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class of Adapters, which have to handle an array of items.
 */
public abstract class ArrayItemAdapter<T> extends SkinAwareAdapter {

	protected ArrayList<T> items;

	private LayoutInflater inflater;

	public ArrayItemAdapter() {
		super();
		items = new ArrayList<T>();
	}

	public ArrayItemAdapter(SkinChangeListener listener) {
		super(listener);
		items = new ArrayList<T>();
	}

	/**
	 * Get single instance of LayoutInflater from system service.
	 */
	protected LayoutInflater getInflater(Context context) {
		// The inflater is cached after the first call, so the context passed on later calls is not
		// used.
		if (inflater == null) {
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		return inflater;
	}

	@Override
	public int getCount() {
		// The row count is taken from getDataCount, so the two stay equal unless a subclass
		// overrides either one.
		return getDataCount();
	}
	
	public int getDataCount() {
		return items.size();
	}

	@Override
	public T getItem(int position) {
		// A position at or past the end returns null instead of throwing. A negative position
		// still reaches items.get and throws.
		return items.size() > position ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setItems(ArrayList<T> items) {
		// The list is stored as given, not copied, so later changes the caller makes to it show up
		// here.
		this.items = items;
		this.notifyDataSetChanged();
	}

	public ArrayList<T> getItems() {
		// A null list set through setItems is replaced by an empty one here, so this getter never
		// returns null.
		if (this.items == null) {
			this.items = new ArrayList<T>();
		}
		return this.items;
	}

	public void addAll(List<T> list) {
		if (this.items != null && list != null && !list.isEmpty()) {
			items.addAll(list);
		}
		this.notifyDataSetChanged();
	}
	
	public void add(T item) {
		if (this.items != null) {
			items.add(item);
		}
		this.notifyDataSetChanged();
	}
	
	public void insert(int index, T item) {
		if (this.items != null) {
			items.add(index, item);
		}
		this.notifyDataSetChanged();
	}
	
	public void remove(Object item) {
		items.remove(item);
		this.notifyDataSetChanged();
	}
	
	public void removeAt(int index) {
		items.remove(index);
		this.notifyDataSetChanged();
	}

	public void clear() {
		items.clear();
		this.notifyDataSetChanged();
	}
}
