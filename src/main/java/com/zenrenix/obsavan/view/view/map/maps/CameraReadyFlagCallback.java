/*
 * Passed to a map camera animation so that, at its end, the owning GoogleMapView's canMoveCamera
 * flag is raised again and no other state is touched.
 */
package com.zenrenix.obsavan.view.view.map.maps;

import com.google.android.gms.maps.GoogleMap;

/**
 * Sets canMoveCamera whether the camera animation finishes or is cancelled.
 */
public class CameraReadyFlagCallback implements GoogleMap.CancelableCallback {

    /**
     * The view whose flag is written; it is held for the callback's lifetime.
     */
    private final GoogleMapView mapView;

    public CameraReadyFlagCallback(GoogleMapView view) {
        this.mapView = view;
    }

    @Override
    public void onCancel() {
        mapView.canMoveCamera = true;
    }

    @Override
    public void onFinish() {
        mapView.canMoveCamera = true;
    }
}
