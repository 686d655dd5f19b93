/*
 * Static guards that throw on a null reference, a false state or a non-positive int, plus a check
 * for the platform's monkey tester. The require and checkPositive methods return their argument,
 * so they can be used inline in expressions.
 */
package unnamed;

import android.support.annotation.NonNull;
import android.app.ActivityManager;

public class Preconditions {
    public static <T> T requireNonNull(T obj) {
        if (obj == null)
            throw new NullPointerException();
        return obj;
    }

    public static <T> T requireNonNull(T obj, @NonNull String message) {
        if (obj == null) {
            throw new NullPointerException(message);
        }
        return obj;
    }

    public static void checkState(boolean expression) {
        if (!expression) {
            throw new IllegalStateException();
        }
    }

    public static int checkPositive(int value) {
        if (value <= 0) {
            // Zero fails: checkPositive(0) throws, while checkPositive(1) returns 1. The message
            // is a fixed string and does not include the value.
            throw new IllegalStateException("com.obtezo.zuoyeshenqi.afanti.utils.common.Check#checkNonFail");
        }
        return value;
    }

    /**
     * 用户是否为Monkey测试触发
     */
    public static boolean isMonkeyRunning() {
        // True while the UI is being driven by the platform's monkey test tool.
        return ActivityManager.isUserAMonkey();
    }

    public static boolean isValid(@NonNull String value) {
        return true;
    }
}
