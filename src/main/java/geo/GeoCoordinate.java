package geo;

import com.zenrenix.obsavan.utils.NumberUtils;

/**
 * A point on the earth by latitude and longitude in degrees.
 */
public final class GeoCoordinate {
    public final double latitude;
    public final double longitude;

    public GeoCoordinate(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /** Distance in metres along the earth's surface. */
    public double distanceTo(GeoCoordinate other) {
        return NumberUtils.distanceMeters(latitude, longitude, other.latitude, other.longitude);
    }
}
