/*
 * Adds static calls on top of EventTracker. Page start and end go to the AnalyticsTracker
 * singleton, queued data goes out through the AnalyticsUploader singleton, and a location fix is
 * stored in DeviceInfo before the uploader saves it. logEvent passes its name and owner on to the
 * inherited startPageByName.
 */
package unnamed;

import com.baidu.location.BDLocation;

/**
 * Another name for EventTracker, plus the screen life-cycle and upload calls.
 */
public class Analytics extends EventTracker {

    public static void logEvent(String name, Object owner) {
        startPageByName(name, owner);
    }

    public static void startPage(AnalyticsNameProvider page) {
        AnalyticsTracker.getInstance().onResume(page);
    }

    public static void endPage(AnalyticsNameProvider page) {
        AnalyticsTracker.getInstance().onPause(page);
    }

    public static void stopSession() {
        AnalyticsTracker.getInstance().flushSessionIfIdle();
    }

    public static void sendPending() {
        AnalyticsUploader.getInstance().uploadPending();
    }

    /**
     * The fix is stored as a two-element array of latitude first and longitude second, and the
     * updated DeviceInfo is then handed to the uploader.
     */
    public static void recordLocation(BDLocation location) {
        DeviceInfo deviceInfo = DeviceInfo.getInstance();
        deviceInfo.setLocation(new double[]{location.getLatitude(), location.getLongitude()});
        AnalyticsUploader.getInstance().saveLocation(deviceInfo);
    }
}
