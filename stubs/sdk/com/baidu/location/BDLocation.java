// Stand-in for a Baidu location fix (vendor SDK, not served).
package com.baidu.location;

public class BDLocation {
    private double latitude;
    private double longitude;

    /**
     * Always 0.0 here, since nothing sets these fields, whereas a fix from the Baidu SDK carries
     * the measured position.
     */
    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
