// Stand-in for the Umeng social share SDK 4.x/5.x (not served): a share image, from a path/URL or a resource.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {
    private final String path;
    private final int resId;

    public UMImage(Context context, String path) {
        this.path = path;
        this.resId = 0;
    }

    public UMImage(Context context, int resId) {
        this.path = null;
        this.resId = resId;
    }
}
