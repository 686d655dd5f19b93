// Stand-in for the China Merchants Bank secure-keyboard SDK (cmb.pb.util.CMBKeyboardFunc), which is
// not served. It never takes over a URL, so the pay page's WebView loads every URL itself.
package cmb.pb.util;

import android.app.Activity;
import android.webkit.WebView;

public class CMBKeyboardFunc {

    public CMBKeyboardFunc(Activity activity) {
    }

    /** Returns whether the SDK handled the URL; the stand-in handles none. */
    public boolean HandleUrlCall(WebView webView, String url) {
        return false;
    }
}
