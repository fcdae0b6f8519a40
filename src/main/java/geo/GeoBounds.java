/*
 * An immutable box of four degree limits, set once in the constructor and read through getters.
 */
package geo;

/** A latitude and longitude box, in degrees, such as the one LocalAddressSearch queries. */
public class GeoBounds {
    private final double minLatitude;
    private final double maxLatitude;
    private final double minLongitude;
    private final double maxLongitude;

    /**
     * Takes latitudes before longitudes and checks nothing, so a minimum above its maximum is kept
     * as given; GeoBoundsCalculator passes the centre minus and plus each delta.
     */
    public GeoBounds(double minLatitude, double maxLatitude, double minLongitude, double maxLongitude) {
        this.minLatitude = minLatitude;
        this.maxLatitude = maxLatitude;
        this.minLongitude = minLongitude;
        this.maxLongitude = maxLongitude;
    }

    public double getMinLatitude() {
        return minLatitude;
    }

    public double getMaxLatitude() {
        return maxLatitude;
    }

    public double getMinLongitude() {
        return minLongitude;
    }

    public double getMaxLongitude() {
        return maxLongitude;
    }
}
