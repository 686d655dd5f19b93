// Stand-in for the platform SIP API (android.net.sip.SipManager), which the android-all jar the
// build compiles against no longer has. SIP calling is never supported here.
package android.net.sip;

import android.content.Context;

public class SipManager {
    /**
     * Fixed false in this stub; the platform instead reports whether the device supports SIP VoIP.
     */
    public static boolean isVoipSupported(Context context) {
        return false;
    }

    public static boolean isApiSupported(Context context) {
        return false;
    }
}
