// Stand-in for com.handmark.pulltorefresh.library.PullToRefreshListView (Android-PullToRefresh).
// As in the library, the list's first row is the library's own header (its loading frame, empty and
// not selectable here), added before any header of the app: list positions count it.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshAdapterViewBase<ListView> {

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView lv = new ListView(context, attrs);
        lv.setId(android.R.id.list);
        // Only a header is added; the library also adds a footer frame, which counts as the list's
        // last position.
        lv.addHeaderView(new FrameLayout(context), null, false);
        return lv;
    }
}
