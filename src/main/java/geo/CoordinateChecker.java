package geo;

import android.location.Location;

import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

import app.map2.MapSettings;

/**
 * Tests a point against the taxi service area: the map centre with the service radius (in
 * kilometres) from the map settings. With no centre or no radius set there is no area to leave.
 */
public abstract class CoordinateChecker {

    public static boolean isInsideArea(double latitude, double longitude) {
        MapSettings mapSettings = MapSettings.getInstance();
        MapGeoPosition center = mapSettings.getCenterPosition();
        int radiusKm = mapSettings.getZoomLimit();
        if (center == null || !center.withCoordinates() || radiusKm <= 0) {
            return true;
        }
        float[] results = new float[1];
        Location.distanceBetween(latitude, longitude, center.getLatitude(), center.getLongitude(), results);
        return results[0] <= radiusKm * 1000;
    }

    public static boolean isOutsideServiceArea(double latitude, double longitude) {
        return !isInsideArea(latitude, longitude);
    }
}
