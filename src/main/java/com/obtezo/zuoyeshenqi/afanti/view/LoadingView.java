/*
 * Builds its indeterminate ProgressBar in code and centres it; startLoading and stopLoading show
 * or hide the whole view and the bar together.
 */
package com.obtezo.zuoyeshenqi.afanti.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A centred spinner shown while a page loads.
 */
public class LoadingView extends FrameLayout {

    private final ProgressBar progressBar;

    public LoadingView(Context context) {
        this(context, null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void startLoading() {
        setVisibility(VISIBLE);
        // The bar is shown again as well, because stopLoading hid it separately.
        progressBar.setVisibility(VISIBLE);
    }

    public void stopLoading() {
        progressBar.setVisibility(GONE);
        setVisibility(GONE);
    }
}
