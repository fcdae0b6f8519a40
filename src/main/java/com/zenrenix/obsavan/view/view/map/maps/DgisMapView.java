package com.zenrenix.obsavan.view.view.map.maps;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;
import com.zenrenix.obsavan.utils.GeoUtils;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.map.descriptor.MapMarkerDescriptor;
import app.map2.MapSettings;
import geo.markers.GeoQuad;
import kotlin.Unit;
import logging.ErrorLogger;
import ru.alneria.sdk.Duration;
import ru.alneria.sdk.coordinates.GeoPoint;
import ru.alneria.sdk.map.Camera;
import ru.alneria.sdk.map.CameraAnimationType;
import ru.alneria.sdk.map.CameraPosition;
import ru.alneria.sdk.map.MapObjectManager;
import ru.alneria.sdk.map.Marker;
import ru.alneria.sdk.map.Polyline;
import ru.alneria.sdk.map.Zoom;

/**
 * Vector map of the DOUBLE_GIS_VECTOR map type, drawn by the map SDK under ru/**. Until the SDK
 * hands over its map, the camera calls do nothing and the map counts as not loaded.
 */
public class DgisMapView extends AbstractAddressMap {

    /** Marker display types change when the zoom crosses this level. */
    private static final float MARKERS_ZOOM_LEVEL = 12.8f;

    private static final long CAMERA_MOVE_MILLIS = 250L;

    public final ru.alneria.sdk.map.MapView sdkMapView;

    @Nullable
    public ru.alneria.sdk.map.Map map;

    @Nullable
    public MapObjectManager mapObjectManager;

    public boolean isMapReady;

    /** Set when the markers must be drawn again at the next refresh. */
    public boolean firstDrawPending = true;

    public final List<Polyline> trackSegments = new ArrayList<>();

    public final List<Polyline> crewPolylines = new ArrayList<>();

    private final List<MapMarkerDescriptor> markerDescriptors = new ArrayList<>();

    private float lastZoom;

    public DgisMapView(Context context) {
        super(context);
        sdkMapView = new ru.alneria.sdk.map.MapView(context);
        addView(sdkMapView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        sdkMapView.getMapAsync(readyMap -> {
            onMapReady(readyMap);
            return Unit.INSTANCE;
        });
    }

    public void onMapReady(ru.alneria.sdk.map.Map readyMap) {
        map = readyMap;
        isMapReady = true;
        lastZoom = readyMap.getCamera().getPosition().getZoom().getValue();
        refresh();
    }

    @Nullable
    public ru.alneria.sdk.map.Map getMapFrom() {
        return map;
    }

    @Nullable
    public MapObjectManager getMapObjectManagerFrom() {
        return mapObjectManager;
    }

    public List<Polyline> getTrackSegmentsFrom() {
        return trackSegments;
    }

    public List<Polyline> getCrewPolylinesFrom() {
        return crewPolylines;
    }

    public void logMessageFrom(String message) {
        ErrorLogger.getInstance().log(getClass(), message);
    }

    /** The marker's icon is drawn again with the other markers at the next refresh. */
    public void updateMarkerIconFrom(Marker marker) {
        firstDrawPending = true;
    }

    public void removeRippleView(View view) {
        removeView(view);
    }

    /** The ripple retries go on only while the map is on screen. */
    public boolean isNotBlocked() {
        return isAttachedToWindow();
    }

    /** True when the camera went from one side of MARKERS_ZOOM_LEVEL to the other since last asked. */
    public boolean crossesZoomFrom(float zoom) {
        boolean crosses = (lastZoom < MARKERS_ZOOM_LEVEL) != (zoom < MARKERS_ZOOM_LEVEL);
        lastZoom = zoom;
        return crosses;
    }

    private static GeoPoint toGeoPoint(MapGeoPosition position) {
        return new GeoPoint(position.getLatitude(), position.getLongitude());
    }

    private static CameraPosition withPoint(CameraPosition current, GeoPoint point, Zoom zoom) {
        return new CameraPosition(point, zoom, current.getTilt(), current.getBearing());
    }

    /** Moves the camera to the point at the current zoom; auto-centering resumes when it arrives. */
    public void moveCameraFrom(GeoPoint point, boolean animated) {
        if (map == null) {
            return;
        }
        Camera camera = map.getCamera();
        canMoveCamera = false;
        camera.move(withPoint(camera.getPosition(), point, camera.getPosition().getZoom()),
                        Duration.Companion.ofMilliseconds(animated ? CAMERA_MOVE_MILLIS : 0L), CameraAnimationType.LINEAR)
                .onResult(new CameraMoveCompletionCallback(this));
    }

    /** Moves the camera to the position at the given zoom; on the ripple screen it keeps zooming out. */
    public void moveCameraWithZoomFrom(MapGeoPosition position, float zoom) {
        if (map == null || position == null || !position.withCoordinates()) {
            return;
        }
        Camera camera = map.getCamera();
        canMoveCamera = false;
        camera.move(withPoint(camera.getPosition(), toGeoPoint(position), new Zoom(zoom)),
                        Duration.Companion.ofMilliseconds(CAMERA_MOVE_MILLIS), CameraAnimationType.LINEAR)
                .onResult(new DelayedCameraPositionCallback(zoom, this, position));
    }

    /** Screen points cannot be projected without a renderer; the camera centre stands in. */
    @Override
    public MapGeoPosition createPosition(double x, double y) {
        return getCurrentPosition();
    }

    @Override
    public void centerOnPosition(MapGeoPosition position, boolean animate) {
        if (position != null && position.withCoordinates()) {
            moveCameraFrom(toGeoPoint(position), animate);
        }
    }

    /** Dims the map while the address under the pin loads. */
    @Override
    public void setAddressLoading(boolean dimmed) {
        sdkMapView.setAlpha(dimmed ? 0.5f : 1f);
    }

    @Override
    public void recenterOnPosition(MapGeoPosition position) {
        moveCameraWithZoomFrom(position, MapSettings.getInstance().getDefaultZoom());
    }

    /** Keeps the descriptors; they are drawn once the map is ready. */
    @Override
    public void refreshMapDescriptors(List<MapMarkerDescriptor> descriptors, boolean reinitAll) {
        if (descriptors == null || reinitAll) {
            markerDescriptors.clear();
        }
        if (descriptors != null) {
            markerDescriptors.addAll(descriptors);
            firstDrawPending = true;
        }
    }

    @Override
    public void fitCameraToPositionList(MapGeoPosition departurePoint, List<MapGeoPosition> routePoints) {
        List<MapGeoPosition> points = new ArrayList<>();
        if (departurePoint != null) {
            points.add(departurePoint);
        }
        if (routePoints != null) {
            points.addAll(routePoints);
        }
        LatLng center = GeoUtils.getBoundsCenter(filterValidPositions(points.toArray(new MapGeoPosition[0])));
        if (center != null) {
            moveCameraFrom(new GeoPoint(center.latitude, center.longitude), true);
        }
    }

    @Override
    public void showPositions(MapGeoPosition position, MapGeoPosition[] positions) {
        fitCameraToPositionList(position, positions != null ? Arrays.asList(positions) : new ArrayList<>());
    }

    /** A smooth move also returns to the default zoom; otherwise the zoom stays. */
    @Override
    public void animateCameraTo(MapGeoPosition position, boolean smooth) {
        moveCameraWithZoomFrom(position, smooth ? MapSettings.getInstance().getDefaultZoom() : getCurrentMapZoom());
    }

    @Override
    public void clearOverlays() {
        clearMapObjects();
    }

    @Override
    public void moveCameraTo(MapGeoPosition position, boolean smooth) {
        centerOnPosition(position, smooth);
    }

    @Override
    public float getCurrentMapZoom() {
        return map != null ? map.getCamera().getPosition().getZoom().getValue() : MapSettings.getInstance().getDefaultZoom();
    }

    @Override
    public MapGeoPosition getCurrentPosition() {
        if (map == null) {
            return currentPosition;
        }
        GeoPoint point = map.getCamera().getPosition().getPoint();
        return new MapGeoPosition(point.getLatitude().getValue(), point.getLongitude().getValue());
    }

    /** -1 while there is no map. */
    @Override
    public float getCurrentZoom() {
        return map != null ? map.getCamera().getPosition().getZoom().getValue() : -1f;
    }

    @Override
    public LatLng getMapCurrentPoint() {
        MapGeoPosition position = getCurrentPosition();
        return position != null ? new LatLng(position.getLatitude(), position.getLongitude()) : null;
    }

    @Override
    public MapGeoPosition getPinPosition() {
        return getCurrentPosition();
    }

    /** The visible area is not known without a renderer. */
    @Override
    public GeoQuad getPolygonRectangle() {
        return null;
    }

    @Override
    public void redrawMarkers() {
        firstDrawPending = true;
    }

    @Override
    public void setMarkersVisible(boolean visible) {
        if (mapObjectManager != null) {
            mapObjectManager.setVisible(visible);
        }
    }

    @Override
    public void clearMarkers() {
        markerDescriptors.clear();
        firstDrawPending = true;
    }

    /** The pin view marks the centre, so no marker is drawn for it. */
    @Override
    public void setCenterMarker(MapGeoPosition coordinate) {
    }

    @Override
    public boolean isMapLoaded() {
        return isMapReady;
    }

    @Override
    public void clearOverlays2() {
        clearMarkers();
    }

    @Override
    public void setZoom(float zoom) {
        moveCameraWithZoomFrom(getCurrentPosition(), zoom);
    }

    @Override
    public void clearMapObjects() {
        if (mapObjectManager != null) {
            for (Polyline polyline : trackSegments) {
                mapObjectManager.removeObject(polyline);
            }
            for (Polyline polyline : crewPolylines) {
                mapObjectManager.removeObject(polyline);
            }
        }
        trackSegments.clear();
        crewPolylines.clear();
    }

    @Override
    public void updateCenter() {
        setZoom(MapSettings.getInstance().getMaxZoom());
    }

    @Override
    public void updateMapView() {
        redrawMarkers();
    }
}
