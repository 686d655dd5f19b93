// Stand-in for the Gensee real-time room SDK (vendor SDK with native libraries, not served).
// There are no native libraries to load.
package com.gensee.room;

public class RtSdk {
    public static void loadLibrarys() {
    }
}
