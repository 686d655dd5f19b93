/*
 * Base list adapter that hands every row to createView. When a row is freshly created, it asks
 * SkinManager to reapply the loaded skin through the listener.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class SkinAwareAdapter extends BaseAdapter {
    private SkinChangeListener skinCallback;

    public SkinAwareAdapter() {
    }

    public SkinAwareAdapter(SkinChangeListener skinCallback) {
        this.skinCallback = skinCallback;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result = convertView;
        // Recycled rows skip the refresh. The no-argument constructor leaves the listener null,
        // which also skips it.
        if (convertView == null) {
            result = createView(position, convertView, parent);

            // a newly created view gets the loaded skin applied
            if (SkinManager.getInstance().isLoaded() && skinCallback != null) {
                SkinManager.getInstance().refreshViews(skinCallback);
            }
        } else {
            result = createView(position, convertView, parent);
        }
        return result;
    }

    public abstract View createView(int position, View convertView, ViewGroup parent);
}
