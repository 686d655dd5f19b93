/*
 * Singleton holding device and app details for analytics: install id, channel, version strings,
 * Build fields, load time and an optional location. Values are read when the instance is created.
 * refresh reads them again, and refreshAndPersist also writes them to the analytics preferences
 * through AnalyticsUploader. Loading never sets location; only setLocation does.
 */
package unnamed;

import android.os.Build;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;

public class DeviceInfo {

    private long timestamp;

    private String installId;

    private String channel;

    private String version;

    private int internalVersion;

    private String brand;

    private String model;

    private String modelDisplay;

    private String androidVersion;

    /**
     * Index 0 is written as latitude and index 1 as longitude by AnalyticsUploader; null until
     * setLocation is called.
     */
    private double[] location;

    public static DeviceInfo getInstance() {
        return InstanceHolder.instance;
    }

    static class InstanceHolder {
        static DeviceInfo instance = new DeviceInfo();
    }

    /**
     * Created lazily by the holder class on the first getInstance call, so the values reflect the
     * device at that moment.
     */
    private DeviceInfo() {
        loadDeviceInfo();
    }

    /**
     * timestamp records the load time and so changes on each refresh; location is left as it was.
     */
    private void loadDeviceInfo() {
        this.installId = InstallationIdManager.getInstance().getOrCreateInstallId();
        this.channel = ObtezoUtils.getChannelName();
        this.version = LeshangxueApplication.getGlobalContext().getResources().getString(R.string.version);
        this.brand = Build.BRAND;
        this.model = Build.MODEL;
        this.modelDisplay = Build.DISPLAY;
        this.androidVersion = Build.VERSION.RELEASE;
        this.internalVersion = LeshangxueApplication.getGlobalContext().getResources().getInteger(R.integer.internal_version);
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * Reloads in memory only; use refreshAndPersist to also update the stored preferences.
     */
    public void refresh() {
        loadDeviceInfo();
    }

    long getTimestamp() {
        return timestamp;
    }

    void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    String getInstallId() {
        return installId;
    }

    String getChannel() {
        return channel;
    }

    void setChannel(String channel) {
        this.channel = channel;
    }

    String getVersion() {
        return version;
    }

    void setVersion(String version) {
        this.version = version;
    }


    String getBrand() {
        return brand;
    }

    void setBrand(String brand) {
        this.brand = brand;
    }

    String getModel() {
        return model;
    }

    void setModel(String model) {
        this.model = model;
    }

    String getModelDisplay() {
        return modelDisplay;
    }

    void setModelDisplay(String modelDisplay) {
        this.modelDisplay = modelDisplay;
    }

    String getAndroidVersion() {
        return androidVersion;
    }

    void setAndroidVersion(String androidVersion) {
        this.androidVersion = androidVersion;
    }

    double[] getLocation() {
        return location;
    }

    void setLocation(double[] location) {
        this.location = location;
    }

    int getInternalVersion() {
        return internalVersion;
    }

    void setInternalVersion(int internalVersion) {
        this.internalVersion = internalVersion;
    }

    /**
     * Reloads, then writes the values under the uploader's lock via updateDeviceInfo.
     */
    void refreshAndPersist() {
        loadDeviceInfo();
        AnalyticsUploader.getInstance().updateDeviceInfo(this);
    }

    /**
     * Leaves out timestamp and location.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder()
                .append("install_id: ").append(installId).append("\n")
                .append("channel: ").append(channel).append("\n").append("version: ")
                .append(version).append("\n")
                .append("brand: ").append(brand).append("\n")
                .append("model: ").append(model).append("\n")
                .append("model_display: ").append(modelDisplay).append("\n")
                .append("android_version: ").append(androidVersion).append("\n")
                .append("internal_version: ").append(internalVersion).append("\n");
        return new String(builder);
    }

}
