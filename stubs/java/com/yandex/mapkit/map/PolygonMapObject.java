// Stand-in for the Yandex MapKit SDK (not served by the registries): keeps the state the app sets, draws nothing.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Polygon;

public class PolygonMapObject extends MapObject {
    private Polygon geometry;
    private int fillColor;
    private float strokeWidth;

    PolygonMapObject(Polygon geometry) {
        this.geometry = geometry;
    }

    public Polygon getGeometry() {
        return geometry;
    }

    public void setFillColor(int color) {
        this.fillColor = color;
    }

    public void setStrokeWidth(float width) {
        this.strokeWidth = width;
    }
}
