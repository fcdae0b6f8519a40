/*
 * Holds four map positions marking the corners of a quadrilateral, clockwise from top left; the
 * constructor takes them in that same order and the references cannot be reassigned.
 */
package geo.markers;

import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

public class GeoQuad {
    public final MapGeoPosition topLeft;
    public final MapGeoPosition topRight;
    public final MapGeoPosition bottomRight;
    public final MapGeoPosition bottomLeft;

    public GeoQuad(MapGeoPosition topLeft, MapGeoPosition topRight, MapGeoPosition bottomRight, MapGeoPosition bottomLeft) {
        this.topLeft = topLeft;
        this.topRight = topRight;
        this.bottomRight = bottomRight;
        this.bottomLeft = bottomLeft;
    }
}
