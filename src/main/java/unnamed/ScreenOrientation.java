/*
 * Locks an activity to portrait on screens under seven inches diagonal and lets it rotate freely
 * on larger ones. The diagonal comes from the physical pixel size and the display's x and y dots
 * per inch, rounded to one decimal.
 */
package unnamed;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

import java.lang.reflect.Method;
import java.math.BigDecimal;

public class ScreenOrientation {



    public static void lockOrientationBySize(Activity activity) {
        double screenDiagonalInches = getScreenDiagonalInches(activity);
        // The rounded diagonal decides the lock. A diagonal of 6.97 rounds to 7.0 and allows
        // rotation, while the 0 returned by a failed measurement forces portrait.
        if (screenDiagonalInches >= 7) {
            // 7寸以上的平板
            // 跟随横竖屏切换
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        } else {
            // 手机 or 七寸以下平板
            // 强制竖屏
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    private static double getScreenDiagonalInches(Activity activity) {
        double diagonalInches = 0;
        try {
            Display display = activity.getWindowManager().getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            int height, width;
            // The real size, including system bars, is read directly from API 17 on. On API 14 to
            // 16 it comes from the hidden raw-size methods by reflection, and otherwise from the
            // metrics.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                Point real = new Point();
                display.getRealSize(real);
                width = real.x;
                height = real.y;
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                Method rawHeightMethod = Display.class.getMethod("getRawHeight");
                Method rawWidthMethod = Display.class.getMethod("getRawWidth");
                width = (Integer) rawWidthMethod.invoke(display);
                height = (Integer) rawHeightMethod.invoke(display);
            } else {
                width = metrics.widthPixels;
                height = metrics.heightPixels;
            }

            // For example, 1080 by 1920 pixels at 440 dpi on both axes gives 2.45 by 4.36 inches.
            // The diagonal is about 5.01, rounded to 5.0, so the screen counts as a phone.
            diagonalInches = roundTo(Math.sqrt(width / metrics.xdpi * (width / metrics.xdpi) + height / metrics.ydpi * (height / metrics.ydpi)), 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return diagonalInches;
    }

    private static double roundTo(double value, int scale) {
        return new BigDecimal(value).setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
    }
}
