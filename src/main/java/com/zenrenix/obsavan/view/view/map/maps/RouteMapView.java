/*
 * Puts an osmdroid MapView over the whole of this layout and answers the address map calls by
 * turning MapGeoPosition into GeoPoint and back. The picked position is read from the map centre,
 * so getCurrentPosition, getPinPosition and getMapCurrentPoint all read getMapCenter. Markers
 * built from descriptors are kept in markers and other shapes in mapObjects. Each list is taken
 * off the map's overlays as a group, so clearing one list leaves the other's overlays in place.
 * The marker visibility is kept in a field, so markers added later match the last setting, and
 * most changes end with invalidate so the map redraws.
 */
package com.zenrenix.obsavan.view.view.map.maps;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.zenrenix.obsavan.utils.BitmapUtils;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.map.descriptor.MapMarkerDescriptor;
import app.map2.MapSettings;
import geo.markers.GeoQuad;

/**
 * Address map drawn by osmdroid over the tile source that the subclass sets up in setupMapView.
 * The pin stands at the centre of the map, so the centre is the picked position.
 */
public abstract class RouteMapView extends AbstractAddressMap {

    /**
     * The osmdroid view that fills this layout; its tile source is set in setupMapView while the
     * constructor runs.
     */
    public final MapView mapView;

    /** Markers drawn from the descriptors, in the order they were given. */
    private final List<Marker> markers = new ArrayList<>();

    /** Shapes other than markers (routes, areas) that clearMapObjects removes. */
    public final List<Overlay> mapObjects = new ArrayList<>();

    /**
     * Read by refreshMapDescriptors, so markers made after setMarkersVisible(false) also start
     * hidden.
     */
    private boolean markersVisible = true;

    public RouteMapView(Context context) {
        super(context);
        mapView = new MapView(context);
        mapView.setMultiTouchControls(true);
        // Called from the constructor, before a subclass's own field initializers have run, so an
        // override sees those fields at their default values and should only use the mapView it is
        // passed.
        setupMapView(mapView);
        addView(mapView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Sets the tile source of the map. */
    public abstract void setupMapView(MapView mapView);

    /** Drops the cached tiles, so the current tile source is loaded again. */
    public void resetTileCache() {
        // Tiles already fetched are dropped from the memory cache, so the map draws them again
        // from the current source.
        mapView.getTileProvider().clearTileCache();
    }

    private static GeoPoint toGeoPoint(MapGeoPosition position) {
        return new GeoPoint(position.getLatitude(), position.getLongitude());
    }

    private static MapGeoPosition toPosition(IGeoPoint point) {
        return new MapGeoPosition(point.getLatitude(), point.getLongitude());
    }

    @Override
    public MapGeoPosition createPosition(double x, double y) {
        // Fractions are truncated and a negative y is raised to 0, so a point above the view reads
        // the top edge: (120.7, -15) becomes pixel (120, 0).
        return toPosition(mapView.getProjection().fromPixels((int) x, (int) Math.max(y, 0)));
    }

    @Override
    public void centerOnPosition(MapGeoPosition position, boolean animate) {
        // A null position or one without coordinates leaves the camera where it is.
        if (position == null || !position.withCoordinates()) {
            return;
        }
        if (animate) {
            mapView.getController().animateTo(toGeoPoint(position));
        } else {
            mapView.getController().setCenter(toGeoPoint(position));
        }
    }

    /** Dims the map while the address under the pin loads. */
    @Override
    public void setAddressLoading(boolean dimmed) {
        // Half opacity while dimmed, full opacity otherwise.
        mapView.setAlpha(dimmed ? 0.5f : 1f);
    }

    @Override
    public void recenterOnPosition(MapGeoPosition position) {
        // The zoom is set first, so the centring animation runs at the default zoom.
        mapView.getController().setZoom((double) MapSettings.getInstance().getDefaultZoom());
        centerOnPosition(position, true);
    }

    @Override
    public void refreshMapDescriptors(List<MapMarkerDescriptor> descriptors, boolean reinitAll) {
        // A null list clears all markers and stops. With reinitAll the old markers go before the
        // new ones are added. Otherwise the new markers are added to the old ones, so a descriptor
        // given twice gets two markers.
        if (descriptors == null || reinitAll) {
            clearMarkers();
        }
        if (descriptors == null) {
            return;
        }
        for (MapMarkerDescriptor descriptor : descriptors) {
            // A null descriptor or one without a position is skipped, and the rest of the list is
            // still drawn.
            LatLng position = descriptor != null ? descriptor.getPosition() : null;
            if (position == null) {
                continue;
            }
            Marker marker = new Marker(mapView);
            marker.setPosition(new GeoPoint(position.latitude, position.longitude));
            // The icon is the view from createMarkerView drawn into a bitmap.
            marker.setIcon(new BitmapDrawable(getResources(), BitmapUtils.fromView(createMarkerView(descriptor, false))));
            // The bottom middle of the icon stands on the point, so a pin's tip marks the place.
            marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
            marker.setEnabled(markersVisible);
            // With a listener set, osmdroid does not run its own default handling for the tap; the
            // descriptor goes to notifyItemSelected and the tap counts as handled.
            marker.setOnMarkerClickListener((clicked, map) -> {
                notifyItemSelected(descriptor);
                return true;
            });
            markers.add(marker);
            mapView.getOverlays().add(marker);
        }
        // One redraw after the whole list is added, not one for each marker.
        mapView.invalidate();
    }

    @Override
    public void fitCameraToPositionList(MapGeoPosition departurePoint, List<MapGeoPosition> routePoints) {
        List<GeoPoint> points = new ArrayList<>();
        if (departurePoint != null && departurePoint.withCoordinates()) {
            points.add(toGeoPoint(departurePoint));
        }
        if (routePoints != null) {
            for (MapGeoPosition point : routePoints) {
                if (point != null && point.withCoordinates()) {
                    points.add(toGeoPoint(point));
                }
            }
        }
        // With two or more points, the box around them grows by a scale of 1.2 to leave a margin,
        // so a box 1 km wide becomes 1.2 km wide. With one point the camera pans and keeps its
        // zoom. With none it stays where it is.
        if (points.size() > 1) {
            mapView.zoomToBoundingBox(BoundingBox.fromGeoPoints(points).increaseByScale(1.2f), true);
        } else if (points.size() == 1) {
            mapView.getController().animateTo(points.get(0));
        }
    }

    @Override
    public void showPositions(MapGeoPosition position, MapGeoPosition[] positions) {
        // A null array becomes an empty list, so only the departure point is shown.
        fitCameraToPositionList(position, positions != null ? Arrays.asList(positions) : new ArrayList<>());
    }

    /** A smooth move also returns to the default zoom; otherwise the zoom stays. */
    @Override
    public void animateCameraTo(MapGeoPosition position, boolean smooth) {
        if (position == null || !position.withCoordinates()) {
            return;
        }
        // With smooth set, a map at zoom 17 goes back to the default zoom. Without it, the move
        // keeps zoom 17.
        double zoom = smooth ? MapSettings.getInstance().getDefaultZoom() : mapView.getZoomLevelDouble();
        mapView.getController().animateTo(toGeoPoint(position), zoom, null);
    }

    @Override
    public void clearOverlays() {
        // Only mapObjects are removed; the markers stay.
        clearMapObjects();
    }

    @Override
    public void moveCameraTo(MapGeoPosition position, boolean smooth) {
        centerOnPosition(position, smooth);
    }

    @Override
    public float getCurrentMapZoom() {
        return (float) mapView.getZoomLevelDouble();
    }

    @Override
    public MapGeoPosition getCurrentPosition() {
        // The pin stands at the centre, so the centre is the picked position.
        return toPosition(mapView.getMapCenter());
    }

    @Override
    public float getCurrentZoom() {
        // Gives the same value as getCurrentMapZoom.
        return (float) mapView.getZoomLevelDouble();
    }

    @Override
    public LatLng getMapCurrentPoint() {
        IGeoPoint center = mapView.getMapCenter();
        return new LatLng(center.getLatitude(), center.getLongitude());
    }

    @Override
    public MapGeoPosition getPinPosition() {
        return getCurrentPosition();
    }

    @Override
    public GeoQuad getPolygonRectangle() {
        // Corners in order: top left, top right, bottom right, bottom left, taken from this
        // layout's size and turned into geo positions.
        return new GeoQuad(
                toPosition(mapView.getProjection().fromPixels(0, 0)),
                toPosition(mapView.getProjection().fromPixels(getWidth(), 0)),
                toPosition(mapView.getProjection().fromPixels(getWidth(), getHeight())),
                toPosition(mapView.getProjection().fromPixels(0, getHeight())));
    }

    @Override
    public void redrawMarkers() {
        mapView.invalidate();
    }

    @Override
    public void setMarkersVisible(boolean visible) {
        markersVisible = visible;
        for (Marker marker : markers) {
            marker.setEnabled(visible);
        }
        mapView.invalidate();
    }

    @Override
    public void clearMarkers() {
        // Only this view's markers are removed from the overlays; shapes in mapObjects stay.
        mapView.getOverlays().removeAll(markers);
        markers.clear();
        mapView.invalidate();
    }

    /** The pin view marks the centre, so no marker is drawn for it. */
    @Override
    public void setCenterMarker(MapGeoPosition coordinate) {
    }

    @Override
    public boolean isMapLoaded() {
        // True once the map has been laid out, so projections and sizes can be used.
        return mapView.isLayoutOccurred();
    }

    @Override
    public void clearOverlays2() {
        // Removes the markers, while clearOverlays removes the other shapes.
        clearMarkers();
    }

    /** Zoom levels outside the map's range are ignored. */
    @Override
    public void setZoom(float zoom) {
        // With a range of 2 to 19, setZoom(1) and setZoom(20) leave the zoom as it is, and
        // setZoom(19) is applied.
        if (zoom >= mapView.getMinZoomLevel() && zoom <= mapView.getMaxZoomLevel()) {
            mapView.getController().setZoom((double) zoom);
        }
    }

    @Override
    public void clearMapObjects() {
        // Only the shapes in mapObjects are removed; the markers stay.
        mapView.getOverlays().removeAll(mapObjects);
        mapObjects.clear();
        mapView.invalidate();
    }

    @Override
    public void updateCenter() {
        // Sets the maximum zoom around the current centre; the centre does not move.
        mapView.getController().setZoom((double) MapSettings.getInstance().getMaxZoom());
    }

    @Override
    public void updateMapView() {
        mapView.invalidate();
    }
}
