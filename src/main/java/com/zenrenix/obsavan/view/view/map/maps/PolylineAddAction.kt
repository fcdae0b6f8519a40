/*
 * Turns the option at index count minus value into a polyline, so count 5 and value 1 read index
 * 4. A null entry or one with fewer than two points is skipped. A built polyline goes to the map
 * object manager and to the track segments list.
 */
package com.zenrenix.obsavan.view.view.map.maps

import ru.alneria.sdk.NativeException
import ru.alneria.sdk.map.Polyline
import ru.alneria.sdk.map.PolylineOptions

internal class PolylineAddAction(
    private val count: Int,
    private val polylineOptions: Array<PolylineOptions?>,
    private val mapView: DgisMapView
) : (Long) -> Unit {
    public override fun invoke(value: Long) {
        val i = count - value.toInt()
        val polylineOption = polylineOptions[i]
        if (polylineOption != null && (polylineOption.points.size >= 2)) {
            try {
                val polyline =
                    Polyline(polylineOption)
                mapView.getMapObjectManagerFrom()?.addObject(polyline)
                mapView.getTrackSegmentsFrom().add(polyline)
            } catch (e: NativeException) {
                // A polyline the SDK fails to create is skipped
            }
        }
    }
}
