package app.map.descriptor;

import java.util.List;

/**
 * Stores type -115, the same code MapAreaDescriptor.getType reports. The point list is kept as
 * given, and the polyline is never clickable.
 */
public class MapPolylineDescriptor extends MapMarkerDescriptor {

    public final List points;

    /**
     * Creates a new {@code MapPolylineDescriptor} instance with the given points.
     *
     * @param points the list of points that make up the polyline
     */
    public MapPolylineDescriptor(List points) {
        this.points = points;
        setType(-115);
    }

    public List getPoints() {
        return points;
    }

    @Override
    public boolean isClickable() {
        return false;
    }

}
