/*
 * Uses the application context, so it can be called from code that holds no Context.
 */
package unnamed;

import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;

/**
 * Reads the app's resources without a Context at hand.
 */
public class ResUtils {

    public static int getColor(int colorResId) {
        return LeshangxueApplication.getGlobalContext().getResources().getColor(colorResId);
    }
}
