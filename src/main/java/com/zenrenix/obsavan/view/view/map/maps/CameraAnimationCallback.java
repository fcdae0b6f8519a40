package com.zenrenix.obsavan.view.view.map.maps;

import com.google.android.gms.maps.GoogleMap;

/**
 * Both outcomes restore destination visibility and unfreeze the camera. Only onFinish records the
 * new zoom, so a cancelled animation keeps the old zoomAfterAnimation.
 */
public class CameraAnimationCallback implements GoogleMap.CancelableCallback {

    private final GoogleMapView mapView;

    public CameraAnimationCallback(GoogleMapView view) {
        this.mapView = view;
    }

    @Override
    public void onCancel() {
        mapView.isDestinationVisible = true;
        mapView.cameraFrozen = false;
        if (mapView.crossedZoomThreshold()) {
            mapView.firstDrawPending = true;
            mapView.applyMarkersDisplayingType();
        }
    }

    @Override
    public void onFinish() {
        mapView.isDestinationVisible = true;
        mapView.cameraFrozen = false;
        if (mapView.googleMap != null) {
            mapView.zoomAfterAnimation = mapView.googleMap.getCameraPosition().zoom;
        }
        if (mapView.crossedZoomThreshold()) {
            mapView.firstDrawPending = true;
            mapView.applyMarkersDisplayingType();
        }
    }
}
