// Stand-in for the Gensee document (slides) view (vendor SDK, not served): shows the default image.
package com.gensee.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GSDocViewGx extends ImageView {
    private boolean touchForbidden;

    public GSDocViewGx(Context context) {
        super(context);
    }

    public GSDocViewGx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDefImg(Bitmap bitmap, boolean show) {
        if (show) {
            setImageBitmap(bitmap);
        }
    }

    public void setTouchforbidden(boolean forbidden) {
        touchForbidden = forbidden;
        setClickable(!forbidden);
    }
}
