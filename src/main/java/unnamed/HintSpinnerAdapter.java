/*
 * Wraps another SpinnerAdapter and puts a hint row at position 0, shifting every wrapped position
 * by one so position p reads wrapped item p-1. The hint is disabled, so it can be the initial
 * selection but cannot be picked from the drop-down. Observers are registered on the wrapped
 * adapter, so changes there refresh the spinner.
 */
package unnamed;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;

public class HintSpinnerAdapter implements ListAdapter, SpinnerAdapter {
	private static final int VIEW_TYPE_HINT = 1;

	private SpinnerAdapter adapter;
	private Context context;
	private int hintLayoutRes;
	private LayoutInflater inflater;
	private int dropDownLayoutRes;

	public HintSpinnerAdapter(SpinnerAdapter adapter, int hintLayoutRes, Context context) {
		// A drop-down layout of -1 means the hint shows as an empty View in the drop-down.
		this(adapter, hintLayoutRes, -1, context);
	}

	public HintSpinnerAdapter(SpinnerAdapter adapter, int hintLayoutRes, int dropDownLayoutRes, Context context) {
		super();
		this.adapter = adapter;
		this.context = context;
		this.hintLayoutRes = hintLayoutRes;
		this.dropDownLayoutRes = dropDownLayoutRes;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		int count = adapter.getCount();
		// With nothing to wrap there is no hint either; three wrapped items give a count of four.
		return count == 0 ? 0 : count + 1;
	}

	@Override
	public Object getItem(int position) {
		// The hint position has no item; every other position maps back by one.
		return position == 0 ? null : adapter.getItem(position - 1);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        // The wrapped adapter always gets a null convertView, so it builds a fresh view each time.
        return position == 0 ? createHintView(parent) : adapter.getView(position - 1, null, parent);
	}

	private View createHintView(ViewGroup parent) {
		return inflater.inflate(hintLayoutRes, parent, false);
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return adapter.hasStableIds();
	}

	@Override
	public boolean isEmpty() {
		return adapter.isEmpty();
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		adapter.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		adapter.unregisterDataSetObserver(observer);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Keeps the hint unselectable, matching areAllItemsEnabled returning false.
		return position == 0 ? false : true;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// In the drop-down, position 0 is an empty View when no drop-down layout was given,
		// otherwise the inflated drop-down hint layout.
		return position == 0 ? (dropDownLayoutRes == -1 ? new View(context) : createDropDownHintView(parent)) : adapter.getDropDownView(position - 1, null, parent);
	}

	private View createDropDownHintView(ViewGroup parent) {
		return inflater.inflate(dropDownLayoutRes, parent, false);
	}
}
