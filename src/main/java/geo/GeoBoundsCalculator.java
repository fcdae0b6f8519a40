package geo;

import com.zenrenix.obsavan.provider.geocoding_provider.models.GeoPosition;

/** The box around a point that holds every point within a radius, on a spherical earth. */
public abstract class GeoBoundsCalculator {
    private static final double EARTH_RADIUS_METERS = 6371000.0;

    /** radiusMeters is in metres; the longitude span widens with the latitude. */
    public static GeoBounds calculateBounds(GeoPosition center, double radiusMeters) {
        double latDelta = Math.toDegrees(radiusMeters / EARTH_RADIUS_METERS);
        double lonDelta = Math.toDegrees(radiusMeters
                / (EARTH_RADIUS_METERS * Math.cos(Math.toRadians(center.getLatitude()))));
        return new GeoBounds(center.getLatitude() - latDelta, center.getLatitude() + latDelta,
                center.getLongitude() - lonDelta, center.getLongitude() + lonDelta);
    }
}
