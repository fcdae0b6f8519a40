package geo.markers;

/**
 * A search circle on the map: its centre and its radius (the radius the geocoder searches within).
 */
public class GeoCircle {
    private final double latitude;
    private final double longitude;
    private final double radius;

    public GeoCircle(double latitude, double longitude, double radius) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getRadius() {
        return radius;
    }
}
