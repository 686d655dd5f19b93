/*
 * Shows custom toasts built from the view_toast layout, with an optional icon, from string
 * resources or plain strings. Every overload resolves its text and defaults, then calls
 * showCustomToast. That method skips empty text and quick repeats of the last message. The last
 * message and its time are static and shared by all callers.
 */
package unnamed;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;

public class ToastUtils {

   private static String lastMessage = "";
   private static long lastTime = 0L;

   public static void showToast(int strId) {
      // displayTime goes straight to Toast.setDuration, so 1 is Toast.LENGTH_LONG and 0 is
      // Toast.LENGTH_SHORT; the 80 used elsewhere is Gravity.BOTTOM.
      showToast(strId, 1, 0);
   }

   public static void showToast(String strId) {
      showCustomToast(strId, 1, 0, 80);
   }

   public static void showToast(int strId, int iconId) {
      showToast(strId, 1, iconId);
   }

   public static void showToast(String strId, int iconId) {
      showCustomToast(strId, 1, iconId, 80);
   }

   public static void show(String message) {
      showToast(message);
   }

   public static void showLong(String message) {
      showToast(message);
   }

   public static void showShortToast(int strId) {
      showToast(strId, 0, 0);
   }

   public static void showShortToast(String message) {
      showCustomToast(message, 0, 0, 80);
   }

   public static void showFormattedToast(int strId, Object ... params) {
      showFormattedToast(strId, 0, 0, 80, params);
   }

   public static void showToast(String strId, int displayTime, int iconId) {
      showCustomToast(strId, displayTime, iconId, 80);
   }

   public static void showToast(int strId, int displayTime, int iconId) {
      showToast(strId, displayTime, iconId, 80);
   }

   public static void showToast(int strId, int displayTime, int iconId, int gravity) {
      String message = LeshangxueApplication.getGlobalContext().getString(strId);

      showCustomToast(message, displayTime, iconId, gravity);
   }

   public static void showFormattedToast(int strId, int displayTime, int iconId,
                                         int gravity, Object ... params) {
      // Format arguments are substituted through Context.getString.
      String message = LeshangxueApplication.getGlobalContext().getString(strId, params);
      showCustomToast(message, displayTime, iconId, gravity);
   }

   public static void showCustomToast(String strId, int displayTime, int imageId,
                                      int gravity) {
      if (strId == null || strId.equalsIgnoreCase("")) { return; }
      // The comparison ignores case, so "OK" right after "ok" is dropped. Taking the absolute
      // difference also covers a clock set backwards. For example, a toast shown at 10000 ms and
      // repeated at 11500 ms is skipped, but a repeat at 12100 ms is shown.
      long thisTime = System.currentTimeMillis();
      // 相同内容在2秒内不重复显示
      if (strId.equalsIgnoreCase(lastMessage) && Math.abs(thisTime - lastTime) <= 2000) { return; }

      View layout = LayoutInflater.from(
              LeshangxueApplication.getGlobalContext()).inflate(R.layout.view_toast, null);
      TextView text = (TextView) layout.findViewById(R.id.title_tv);
      text.setText(strId);
      // The icon keeps its layout default state unless a non-zero resource id is given.
      if (imageId != 0) {
         ImageView icon = (ImageView) layout.findViewById(R.id.icon_iv);
         icon.setImageResource(imageId);
         icon.setVisibility(View.VISIBLE);
      }
      Toast toast = new Toast(LeshangxueApplication.getGlobalContext());
      toast.setView(layout);
      // Centered toasts get no offset; any other gravity is offset by 100 pixels on the y axis.
      if (gravity == Gravity.CENTER) {
         toast.setGravity(gravity, 0, 0);
      } else {
         toast.setGravity(gravity, 0, 100);
      }
      toast.setDuration(displayTime);
      toast.show();
      // Recorded only after a toast is actually shown, so suppressed calls do not extend the
      // 2-second window.
      lastMessage = strId;
      lastTime = System.currentTimeMillis();
   }

}
