// Stand-in for the Yandex MapKit SDK (not served by the registries): keeps the state the app sets, draws nothing.
package com.yandex.mapkit.geometry;

import java.util.List;

public final class BoundingBoxHelper {
    private BoundingBoxHelper() {
    }

    public static BoundingBox getBounds(Polyline polyline) {
        return getBounds(polyline.getPoints());
    }

    public static BoundingBox getBounds(LinearRing ring) {
        return getBounds(ring.getPoints());
    }

    private static BoundingBox getBounds(List<Point> points) {
        double south = 90, west = 180, north = -90, east = -180;
        for (Point p : points) {
            south = Math.min(south, p.getLatitude());
            north = Math.max(north, p.getLatitude());
            west = Math.min(west, p.getLongitude());
            east = Math.max(east, p.getLongitude());
        }
        return new BoundingBox(new Point(south, west), new Point(north, east));
    }
}
