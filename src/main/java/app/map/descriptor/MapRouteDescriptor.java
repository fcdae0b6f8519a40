package app.map.descriptor;

import android.content.Context;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.utils.SystemUtils;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;
import logging.ErrorLogger;

/**
 * Route drawn from a coordinate array. Equality depends only on class and type code, so two routes
 * with the same type are equal even if coordinates or colors differ.
 */
public class MapRouteDescriptor extends MapMarkerDescriptor {

    public final MapGeoPosition[] coordinates;

    public MapGeoPosition[] waypoints;

    public boolean active;

    public long travelTime;

    public final String colorHex;

    /**
     * Constructs a new {@code MapRouteDescriptor} object with the given parameters.
     *
     * @param coordinates An array containing the route's geo positions.
     * @param colorHex    A string representing the color of the route in hexadecimal format.
     * @param routeType   An integer representing the type of the route.
     */
    public MapRouteDescriptor(MapGeoPosition[] coordinates, String colorHex, int routeType) {
        // The array is stored by reference; later changes to the caller's array change this route.
        this.coordinates = coordinates;
        this.colorHex = colorHex;

        // Set from an int, so getType never returns null for routes; getRouteColor and equals rely
        // on that when unboxing.
        setType(routeType);
    }

    public MapGeoPosition[] getCoordinates() {
        return coordinates;
    }

    public long getTravelTime() {
        return travelTime;
    }

    public MapGeoPosition[] getWaypoints() {
        return waypoints;
    }

    /**
     * Truncated to whole pixels, unlike getGisWidth and getYandexWidth, which keep the fraction.
     */
    public int getStandardWidth() {
        return (int) ObsavanApplication.instance().getResources().getDimension(R.dimen.route_standard_width);
    }

    public float getGisWidth() {
        return ObsavanApplication.instance().getResources().getDimension(R.dimen.route_2gis_width);
    }

    public float getYandexWidth() {
        return ObsavanApplication.instance().getResources()
                .getDimension(R.dimen.route_yandex_width);
    }

    public int getYandexWidthPx() {
        return (int) ObsavanApplication.instance().getResources().getDimension(R.dimen.route_yandex_width);
    }

    /**
     * Returns the accent color.
     *
     * @param context the context to use for accessing the resource.
     * @return the accent color.
     */
    public int getDefaultColor(Context context) {
        // Returns the same accent color as getAccentColor.
        return ContextCompat.getColor(context, R.color.accent);
    }

    /**
     * Returns the accent color.
     *
     * @param context the context to use for accessing the resource.
     * @return the accent color.
     */
    public int getAccentColor(Context context) {
        return ContextCompat.getColor(context, R.color.accent);
    }

    public int getColor() {
        int color;
        // Only strings beginning with '#' are parsed. Null, empty or values like "FF0000" fall
        // back to route_color without logging.
        if (colorHex != null && !colorHex.isEmpty() && colorHex.startsWith("#")) {
            try {
                color = Color.parseColor(colorHex);
            } catch (Exception e) {
                ErrorLogger.getInstance().logException(e);
                color = ContextCompat.getColor(ObsavanApplication.instance(), R.color.route_color);
            }
        } else {
            color = ContextCompat.getColor(ObsavanApplication.instance(), R.color.route_color);
        }

        return color;
    }

    /**
     * Returns the route color based on the current theme (dark or light) and the descriptor type.
     *
     * @param context The context used to get the color resources.
     * @return The route color.
     */
    public int getRouteColor(Context context) {
        // Only -106 gets its own color. -113, -107, -104 and every other type use the theme route
        // color, with the dark variant in night mode.
        switch (getType()) {
            case -113:
            case -107:
            case -104:
                return ContextCompat.getColor(context, SystemUtils.isNightMode() ?
                        R.color.route_color_dark : R.color.route_color);
            case -106:
                return ContextCompat.getColor(context, R.color.track_to_release_color);
        }

        return ContextCompat.getColor(context, SystemUtils.isNightMode() ?
                R.color.route_color_dark : R.color.route_color);
    }

    /**
     * Sets whether this descriptor is active or not.
     *
     * @param active {@code true} if this descriptor is active, {@code false} otherwise.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Sets the waypoints for this descriptor.
     *
     * @param waypoints the waypoints to set.
     */
    public void setWaypoints(MapGeoPosition[] waypoints) {
        this.waypoints = waypoints;
    }

    /**
     * Sets the travel time for this descriptor.
     *
     * @param travelTime the travel time to set.
     */
    public void setTravelTime(long travelTime) {
        this.travelTime = travelTime;
    }

    /**
     * Checks whether this descriptor is active or not.
     *
     * @return {@code true} if this descriptor is active, {@code false} otherwise.
     */
    public boolean isActive() {
        return active;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;

        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        MapRouteDescriptor that = (MapRouteDescriptor) obj;
        // Coordinates, color, waypoints and travel time are ignored. The getClass check keeps
        // subclasses and other descriptors from matching.
        return getType().equals(that.getType());
    }

    @Override
    public boolean isClickable() {
        return false;
    }

}
