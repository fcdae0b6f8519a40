/*
 * Handles the result of an earlier camera move with a second camera step on the map view. When
 * animation is requested and the map is ready, it animates linearly to the stored position over
 * 250 ms. It then either hands the point back to moveCameraFrom or re-enables camera moves.
 * Otherwise it sets the position at once and re-enables moves.
 */
package com.zenrenix.obsavan.view.view.map.maps

import ru.alneria.sdk.Duration
import ru.alneria.sdk.coordinates.GeoPoint
import ru.alneria.sdk.map.CameraAnimatedMoveResult
import ru.alneria.sdk.map.CameraAnimationType
import ru.alneria.sdk.map.CameraPosition

internal class CameraAnimateMoveCallback(
    private val animated: Boolean,
    private val mapView: DgisMapView,
    private val position: CameraPosition,
    private val point: GeoPoint
) : (CameraAnimatedMoveResult) -> Unit {
    override fun invoke(result: CameraAnimatedMoveResult) {
        // Both branches set canMoveCamera to true, except when shouldRefreshZoom sends control
        // back to moveCameraFrom.
        if (animated && mapView.isMapReady) {
            // If the map or camera is null, nothing moves and canMoveCamera stays unchanged.
            mapView.getMapFrom()?.camera?.move(
                position,
                Duration.Companion.ofMilliseconds(ANIMATION_DURATION.toLong()),
                CameraAnimationType.LINEAR
            )?.onResult {
                if (mapView.shouldRefreshZoom()) {
                    mapView.moveCameraFrom(
                        point,
                        animated
                    )
                } else {
                    mapView.canMoveCamera = true
                }
            }
        } else {
            mapView.getMapFrom()?.camera?.position = position
            mapView.canMoveCamera = true
        }
    }

    companion object {
        private const val ANIMATION_DURATION = 250
    }
}
