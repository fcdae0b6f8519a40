package app.map.descriptor;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

import java.util.Arrays;
import java.util.Objects;

/**
 * Outlined map area drawn from a coordinate array. It is never clickable, and getType reports -115
 * whatever the inherited type field holds.
 */
public class MapAreaDescriptor extends MapMarkerDescriptor {

    public final MapGeoPosition[] coordinates;

    public final int lineColor;

    /**
     * Creates a MapAreaDescriptor with the given coordinates and line color.
     *
     * @param coordinates an array of MapGeoPosition objects representing the coordinates of the area
     * @param lineColor   the color of the line that outlines the area
     */
    public MapAreaDescriptor(MapGeoPosition[] coordinates, int lineColor) {
        // The array reference is stored as given, so later changes to the caller's array show
        // through getCoordinates.
        this.coordinates = coordinates;
        this.lineColor = lineColor;
    }

    /**
     * Reads the same dimension as getMarginSize but truncates it to whole pixels; for example 2.75
     * px becomes 2.
     */
    public int getSmallestMarginPx() {
        return (int) ObsavanApplication.instance().getResources()
                .getDimension(R.dimen.really_smallest_margin);
    }

    /**
     * The width is halved before truncating: a 15.0 px route width gives 7.5, returned as 7.
     */
    public int getRouteHalfWidth() {
        float width = ObsavanApplication.instance()
                .getResources().getDimension(R.dimen.route_standard_width) / 2;

        return (int) width;
    }

    public float getMarginSize() {
        return ObsavanApplication.instance().getResources()
                .getDimension(R.dimen.really_smallest_margin);
    }

    public MapGeoPosition[] getCoordinates() {
        return coordinates;
    }

    public int getLineColor() {
        return lineColor;
    }

    /**
     * Returns a hash code for this object, based on its type field.
     */
    @Override
    public int hashCode() {
        return Objects.hash(type);
    }

    /**
     * Returns a string representation of this object, including its
     * coordinates and line color.
     */
    @Override
    public String toString() {
        return "MapAreaDescriptor{" +
                "coordinates=" + Arrays.toString(coordinates) +
                ", lineColor=" + lineColor +
                '}';
    }

    /**
     * Returns false, since this object is not clickable.
     */
    @Override
    public boolean isClickable() {
        return false;
    }

    /**
     * Returns the type identifier for this object.
     */
    @Override
    public Integer getType() {
        return -115;
    }

}
