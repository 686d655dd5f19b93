/*
 * Wraps a single Baidu LocationClient that fetches the device location on request, at most once
 * every 20 minutes. Each accepted request starts the client, registers a fresh listener and asks
 * for a fix. The first non-null result is forwarded to the optional callback, sent to Analytics,
 * saved as latitude and longitude strings in preferences and passed to ConnectionManager. After
 * that the listener unregisters itself and stops the client. getSavedLocation reads back the saved
 * values.
 */
package unnamed;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;

/**
 * Singleton class for baidu location service
 */
public class LocationHelper {
    private static final String TAG = "LocationHelper";
    private static final long MIN_UPDATE_INTERVAL = 20 * 60 * 1000;//20 minutes
    private LocationClient locationClient;
    private LocationCallback callback;
    private BDLocationListener locationListener;
    private long lastUpdateTimeinMili;

    public static LocationHelper getInstance() {
        return LocationHelper.InstanceHolder.INSTANCE;
    }

    /**
     * The holder class is initialized only on the first access to INSTANCE, which gives lazy
     * creation without locking.
     */
    static class InstanceHolder {
        static LocationHelper INSTANCE = new LocationHelper();
    }

    private LocationHelper() {
    }

    private void ensureClient() {
        if (locationClient == null) {
            locationClient = new LocationClient(LeshangxueApplication.getGlobalContext());
        }
    }

    public String[] getSavedLocation() {
        String latitude = AppPreferences.getInstance().getString("LATITUDE", null);
        String longitude = AppPreferences.getInstance().getString("LONGITUDE", null);
        // Both values are needed: if either was never saved the result is null; otherwise latitude
        // comes first.
        if (latitude == null || longitude == null) {
            return null;
        } else {
            return new String[]{latitude, longitude};
        }
    }

    /**
     * Only one callback is held; a new one replaces the old one, and null stops the reporting.
     */
    public void setCallback(LocationCallback callback) {
        this.callback = callback;
    }

    public void requestLocation() {
        long cur = System.currentTimeMillis();

        //We can't update location too frequentely, once per 20 minutes
        if (cur - lastUpdateTimeinMili < MIN_UPDATE_INTERVAL) {
            AppLog.logDebug(TAG, "Updating location too frequentely.");
            return;
        } else {
            // The time is recorded before the request is sent, so even a request that never
            // answers blocks further ones for 20 minutes. The field starts at 0, so the first call
            // always goes through.
            lastUpdateTimeinMili = cur;
        }
        ensureClient();
        locationListener = new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                if (location == null) {
                    AppLog.logInfo(TAG, "onRecieveLocation, location is null. There must be something wrong with Baidu location service");
                    return;
                }
                AppLog.logDebug(TAG, "lOCATION: " + location.getLatitude() + " , " + location.getLongitude());
                if (callback != null) {//report to whom interested
                    callback.onLocationReceived(location);
                }
                //record location
                Analytics.recordLocation(location);
                AppPreferences.getInstance()
                        .putString("LATITUDE", "" + location.getLatitude())
                        .putString("LONGITUDE", "" + location.getLongitude()).applyChanges();

                ConnectionManager.getInstance().updateUserAgentFromLocation(location);

                //stop this listener
                locationClient.unRegisterLocationListener(this);
                // This stop, together with the listener removing itself above, makes each request
                // deliver at most one fix.
                locationClient.stop();

            }
        };
        if (!locationClient.isStarted()) {
            locationClient.start();
        }
        locationClient.registerLocationListener(locationListener);
        locationClient.requestLocation();
    }

    public interface LocationCallback {
        void onLocationReceived(BDLocation location);
    }

}
