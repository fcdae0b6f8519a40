// Stand-in for the Yandex MapKit SDK (not served by the registries): keeps the state the app sets, draws nothing.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Circle;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.geometry.Polygon;
import com.yandex.mapkit.geometry.Polyline;
import com.yandex.runtime.image.ImageProvider;

import java.util.ArrayList;
import java.util.List;

public class MapObjectCollection extends MapObject {
    private final List<MapObject> children = new ArrayList<>();

    private <T extends MapObject> T add(T object) {
        object.parent = this;
        children.add(object);
        return object;
    }

    boolean contains(MapObject object) {
        return children.contains(object);
    }

    /** A placemark at no point yet: the caller sets its geometry. */
    public PlacemarkMapObject addPlacemark() {
        return add(new PlacemarkMapObject(new Point(0, 0)));
    }

    public PlacemarkMapObject addPlacemark(Point point) {
        return add(new PlacemarkMapObject(point));
    }

    public PlacemarkMapObject addPlacemark(Point point, ImageProvider image, IconStyle style) {
        PlacemarkMapObject placemark = add(new PlacemarkMapObject(point));
        placemark.setIcon(image, style);
        return placemark;
    }

    public PolylineMapObject addPolyline(Polyline polyline) {
        return add(new PolylineMapObject(polyline));
    }

    public PolygonMapObject addPolygon(Polygon polygon) {
        return add(new PolygonMapObject(polygon));
    }

    public CircleMapObject addCircle(Circle circle) {
        return add(new CircleMapObject(circle));
    }

    public MapObjectCollection addCollection() {
        return add(new MapObjectCollection());
    }

    public void remove(MapObject object) {
        children.remove(object);
    }

    public void clear() {
        children.clear();
    }
}
