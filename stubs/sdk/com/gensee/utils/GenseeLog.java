// Stand-in for the Gensee SDK logger (vendor SDK, not served): writes to the Android log.
package com.gensee.utils;

import android.util.Log;

public class GenseeLog {
    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String msg) {
        Log.i("GenseeLog", String.valueOf(msg));
    }
}
