package com.zenrenix.obsavan.view.view.map.maps

import ru.alneria.sdk.NativeException
import ru.alneria.sdk.map.Polyline
import ru.alneria.sdk.map.PolylineOptions

/**
 * Builds a polyline from the option at index count minus value, so count 3 and value 3 give index
 * 0. Null options and options with fewer than two points are skipped. Each built polyline is
 * stored in the crew polylines list.
 */
internal class PolylineAddActionAlt(
    private val count: Int,
    private val polylineOptions: Array<PolylineOptions?>,
    private val mapView: DgisMapView
) : Function1<Long, Unit> {
    public override fun invoke(value: Long) {
        val i = count - value.toInt()
        val polylineOption = polylineOptions[i]
        if (polylineOption != null && (polylineOption.points.size >= 2)) {
            try {
                val polyline =
                    Polyline(polylineOption)
                // If the manager is null, the map gets nothing but the list still receives the
                // polyline.
                mapView.getMapObjectManagerFrom()?.addObject(polyline)
                mapView.getCrewPolylinesFrom().add(polyline)
            } catch (e: NativeException) {
                // A polyline the SDK fails to create is skipped
            }
        }
    }
}
