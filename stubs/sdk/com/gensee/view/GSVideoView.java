// Stand-in for the Gensee video renderer view (vendor SDK, not served): draws nothing but the
// default colour; received frames are counted only.
package com.gensee.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class GSVideoView extends View {
    public GSVideoView(Context context) {
        super(context);
    }

    public GSVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDefColor(int color) {
        setBackgroundColor(color);
    }

    public void onReceiveFrame(byte[] data, int width, int height) {
        postInvalidate();
    }
}
