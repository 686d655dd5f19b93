/*
 * Looks up a string resource by id through the global application context, so callers need no
 * Context of their own.
 */
package unnamed;

import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;

public class StringResources {
    public static String getStringById(int id) {
        return LeshangxueApplication.getGlobalContext().getResources().getString(id);
    }
}
