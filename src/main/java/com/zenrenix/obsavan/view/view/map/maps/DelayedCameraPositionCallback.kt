/*
 * After a camera move, either schedules the same move again on the main thread one second later
 * with the zoom lowered by 0.05, or re-enables camera moves.
 */
package com.zenrenix.obsavan.view.view.map.maps

import android.os.Handler
import android.os.Looper
import com.zenrenix.obsavan.view.view.models.MapGeoPosition
import ru.alneria.sdk.map.CameraAnimatedMoveResult

internal class DelayedCameraPositionCallback(
    private val zoom: Float,
    private val mapView: DgisMapView,
    private val mapGeoPosition: MapGeoPosition
) : (CameraAnimatedMoveResult) -> Unit {
    override fun invoke(result: CameraAnimatedMoveResult) {
        // Repeats the move with a slightly smaller zoom after a delay
        if (zoom > 12.8f && mapView.shouldShowRippleAnimation() && mapView.isNotBlocked()) {
            // With zoom 13.0, the delayed move targets 12.95.
            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed(
                {
                    mapView.moveCameraWithZoomFrom(
                        mapGeoPosition,
                        zoom - 0.05f
                    )
                },
                1000L
            )
        } else {
            // Reached when zoom is at most 12.8, the ripple check fails or the view is blocked.
            mapView.canMoveCamera = true
        }
    }
}
