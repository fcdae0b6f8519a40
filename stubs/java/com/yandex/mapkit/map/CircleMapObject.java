// Stand-in for the Yandex MapKit SDK (not served by the registries): keeps the state the app sets, draws nothing.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Circle;

public class CircleMapObject extends MapObject {
    private Circle geometry;
    private int fillColor;
    private int strokeColor;
    private float strokeWidth;

    CircleMapObject(Circle geometry) {
        this.geometry = geometry;
    }

    public Circle getGeometry() {
        return geometry;
    }

    public void setGeometry(Circle geometry) {
        this.geometry = geometry;
    }

    public void setFillColor(int color) {
        this.fillColor = color;
    }

    public void setStrokeColor(int color) {
        this.strokeColor = color;
    }

    public void setStrokeWidth(float width) {
        this.strokeWidth = width;
    }
}
