// Stand-in for the Yandex MapKit SDK (not served by the registries): keeps the state the app sets, draws nothing.
package com.yandex.mapkit.map;

import android.view.View;

import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.ScreenRect;
import com.yandex.mapkit.geometry.Point;

/** Converts between the screen and the world with a Web Mercator projection of 256 px tiles. */
public class MapWindow {
    private final View view;
    private final Map map;
    private ScreenRect focusRect;
    private ScreenPoint gestureFocusPoint;
    private GestureFocusPointMode gestureFocusPointMode = GestureFocusPointMode.TAP_POINT;

    public MapWindow(View view) {
        this.view = view;
        this.map = new Map(this);
    }

    public Map getMap() {
        return map;
    }

    public int width() {
        return Math.max(view.getWidth(), 1);
    }

    public int height() {
        return Math.max(view.getHeight(), 1);
    }

    static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0, Math.min(85.0, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private double worldSize() {
        return 256.0 * Math.pow(2, map.getCameraPosition().getZoom());
    }

    public ScreenPoint worldToScreen(Point point) {
        Point target = map.getCameraPosition().getTarget();
        double size = worldSize();
        // The camera's azimuth and tilt are ignored here, so the map is treated as north-up and
        // flat; MapKit's projection follows the camera's rotation and tilt.
        double dx = (point.getLongitude() - target.getLongitude()) / 360.0 * size;
        double dy = (mercatorY(point.getLatitude()) - mercatorY(target.getLatitude())) * size;
        return new ScreenPoint((float) (width() / 2.0 + dx), (float) (height() / 2.0 + dy));
    }

    public Point screenToWorld(ScreenPoint screenPoint) {
        Point target = map.getCameraPosition().getTarget();
        double size = worldSize();
        double lon = target.getLongitude() + (screenPoint.getX() - width() / 2.0) / size * 360.0;
        double y = mercatorY(target.getLatitude()) + (screenPoint.getY() - height() / 2.0) / size;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new Point(lat, lon);
    }

    /**
     * The rect is only stored, and the projection still centres on the whole window; in MapKit the
     * focus rect moves the camera target to the rect's centre.
     */
    public void setFocusRect(ScreenRect rect) {
        focusRect = rect;
    }

    public void setGestureFocusPoint(ScreenPoint point) {
        gestureFocusPoint = point;
    }

    public void setGestureFocusPointMode(GestureFocusPointMode mode) {
        gestureFocusPointMode = mode;
    }
}
