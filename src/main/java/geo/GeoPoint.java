/*
 * An immutable latitude and longitude pair, fixed in the constructor and read through getters;
 * values are stored without range checks.
 */
package geo;

/**
 * A latitude and longitude pair in degrees.
 */
public class GeoPoint {
    private final double latitude;
    private final double longitude;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
