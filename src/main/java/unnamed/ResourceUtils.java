/*
 * Both getters resolve the id through the application-wide context and throw
 * Resources.NotFoundException for an unknown id.
 */
package unnamed;

import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;

/**
 * Reads the app's own resource values.
 */
public class ResourceUtils {

    public static int getInteger(int resId) {
        return LeshangxueApplication.getGlobalContext().getResources().getInteger(resId);
    }

    public static int getColor(int resId) {
        return LeshangxueApplication.getGlobalContext().getResources().getColor(resId);
    }
}
