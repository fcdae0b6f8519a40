package geometry;

import android.location.Location;
import android.text.TextUtils;

import com.zenrenix.obsavan.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.obsavan.utils.GeoUtils;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

import java.util.List;
import java.util.Locale;

import pl.AttrView;

/**
 * Point tests against a city's polygon and circle, and the midpoint of two points. Radii are in
 * metres, coordinates in degrees.
 */
public abstract class CityGeometry {

    /**
     * Ray casting over the polygon's vertices, longitude as x and latitude as y. Fewer than three
     * vertices hold no point.
     */
    public static boolean contains(MapGeoPosition position, List<MapGeoPosition> polygon) {
        if (position == null || polygon == null || polygon.size() < 3) {
            return false;
        }
        double x = position.getLongitude();
        double y = position.getLatitude();
        boolean inside = false;
        for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
            MapGeoPosition a = polygon.get(i);
            MapGeoPosition b = polygon.get(j);
            if ((a.getLatitude() > y) != (b.getLatitude() > y)
                    && x < (b.getLongitude() - a.getLongitude()) * (y - a.getLatitude())
                    / (b.getLatitude() - a.getLatitude()) + a.getLongitude()) {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * A polygon of three or more vertices decides; without one, the circle's radius does.
     */
    public static boolean containsPoint(double lat, double lon, AttrView polygon, CityInfo.CityCircle circle) {
        if (polygon != null && polygon.size() >= 3) {
            return contains(new MapGeoPosition(lat, lon), polygon);
        }
        return isInsideCircle(lat, lon, circle);
    }

    public static boolean isInCity(double lat, double lon, AttrView polygon, CityInfo.CityCircle circle) {
        return containsPoint(lat, lon, polygon, circle);
    }

    /**
     * With usePolygon the city's polygon decides when it has one; otherwise the city circle's
     * radius does.
     */
    public static boolean isLocationInCity(Location location, CityInfo city, boolean usePolygon) {
        if (location == null || city == null) {
            return false;
        }
        if (usePolygon) {
            return containsPoint(location.getLatitude(), location.getLongitude(), city.getPolygon(), city.getCityCircle());
        }
        return isInsideCircle(location.getLatitude(), location.getLongitude(), city.getCityCircle());
    }

    public static boolean contains(Location location, CityInfo city, boolean usePolygon) {
        return isLocationInCity(location, city, usePolygon);
    }

    public static boolean containsLocation(Location location, CityInfo city, boolean usePolygon) {
        return isLocationInCity(location, city, usePolygon);
    }

    /**
     * Looser than isLocationInCity: inside the polygon (with usePolygon) or inside the circle.
     */
    public static boolean isLocationNearCity(Location location, CityInfo city, boolean usePolygon) {
        if (location == null || city == null) {
            return false;
        }
        return (usePolygon && city.getPolygon() != null
                && contains(new MapGeoPosition(location), city.getPolygon()))
                || isInsideCircle(location.getLatitude(), location.getLongitude(), city.getCityCircle());
    }

    /**
     * Outside the city circle's radius.
     */
    public static boolean isOutsideCity(Location location, CityInfo city) {
        return !isLocationInCity(location, city, false);
    }

    /**
     * Within the circle's radius; a missing or invalid circle holds nothing.
     */
    public static boolean isInsideCircle(double lat, double lon, CityInfo.CityCircle circle) {
        if (circle == null || !circle.isValid()) {
            return false;
        }
        return distance(lat, lon, circle.getLatitude(), circle.getLongitude()) <= circle.getRadius();
    }

    /**
     * Within the circle's company radius, the area the taxi company takes orders in. Without one
     * set, every location is allowed.
     */
    public static boolean isInsideCircle(Location location, CityInfo.CityCircle circle) {
        if (circle == null || !circle.isValidForRadiusCheck()) {
            return true;
        }
        return distance(location.getLatitude(), location.getLongitude(),
                circle.getLatitude(), circle.getLongitude()) <= circle.getCompanyRadius();
    }

    /**
     * True when the title names one of the cities, ignoring case.
     */
    public static boolean containsCityName(String title, List<CityInfo> cities) {
        if (TextUtils.isEmpty(title) || cities == null) {
            return false;
        }
        String lowerTitle = title.toLowerCase(Locale.getDefault());
        for (CityInfo city : cities) {
            if (city != null && !TextUtils.isEmpty(city.getName())
                    && lowerTitle.contains(city.getName().toLowerCase(Locale.getDefault()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The midpoint on the great circle between the two points.
     */
    public static Location getMidpoint(double lat1, double lon1, double lat2, double lon2) {
        MapGeoPosition middle = GeoUtils.midpointPosition(lat1, lon1, lat2, lon2);
        Location result = new Location("");
        result.setLatitude(middle.getLatitude());
        result.setLongitude(middle.getLongitude());
        return result;
    }

    public static Location midpoint(double lat1, double lon1, double lat2, double lon2) {
        return getMidpoint(lat1, lon1, lat2, lon2);
    }

    public static Location getCenter(double lat1, double lon1, double lat2, double lon2) {
        return getMidpoint(lat1, lon1, lat2, lon2);
    }

    public static Location getCenterLocation(double lat1, double lon1, double lat2, double lon2) {
        return getMidpoint(lat1, lon1, lat2, lon2);
    }

    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        float[] results = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, results);
        return results[0];
    }
}
