/*
 * Re-enables camera moves after an animation, and when crossesZoomFrom accepts the final zoom it
 * flags a first draw and reapplies the marker display.
 */
package com.zenrenix.obsavan.view.view.map.maps

import ru.alneria.sdk.map.CameraAnimatedMoveResult

internal class CameraMoveCompletionCallback(private val mapView: DgisMapView) :
    (CameraAnimatedMoveResult) -> Unit {
    override fun invoke(result: CameraAnimatedMoveResult) {
        mapView.canMoveCamera = true
        // Throws if the map is gone.
        val map = mapView.getMapFrom()!!
        if (mapView.crossesZoomFrom(map.camera.position.zoom.value)) {
            mapView.firstDrawPending = true
            mapView.applyMarkersDisplayingType()
        }
    }
}
