/*
 * Static pass-throughs to ToastUtils under many call names. showShort and showShortToast go to its
 * showShortToast, and every other method goes to its showToast. So showLong and the info, error
 * and message variants all look the same.
 */
package unnamed;

/**
 * The toast helper most screens name; it shows through ToastUtils, so the same text is not shown
 * twice within its 2-second window.
 */
public class ToastUtil {

    public static void show(String message) {
        ToastUtils.showToast(message);
    }

    public static void showShort(String message) {
        ToastUtils.showShortToast(message);
    }

    /**
     * Maps to the same showToast as show; no separate long-duration call is made here.
     */
    public static void showLong(String message) {
        ToastUtils.showToast(message);
    }

    public static void showShortToast(String message) {
        ToastUtils.showShortToast(message);
    }

    public static void showLongToast(String message) {
        ToastUtils.showToast(message);
    }

    public static void showToast(String message) {
        ToastUtils.showToast(message);
    }

    public static void showMessage(String message) {
        ToastUtils.showToast(message);
    }

    public static void showInfo(String message) {
        ToastUtils.showToast(message);
    }

    public static void showError(String message) {
        ToastUtils.showToast(message);
    }
}
