/*
 * Deprecated holder of an install id with a longitude and latitude, all public fields filled by
 * the constructor.
 */
package unnamed;

@Deprecated
public class LocationReport {
    public String install_id;
    public double longitude;
    public double latitude;

    public LocationReport(String install_id, double longitude, double latitude) {
        this.install_id = install_id;
        this.longitude = longitude;
        this.latitude = latitude;
    }
}
