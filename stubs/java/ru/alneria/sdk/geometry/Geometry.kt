// Stand-in for the core of the map SDK under ru/** (not in the tree, not served): geometry values.
package ru.alneria.sdk.geometry

import ru.alneria.sdk.coordinates.GeoPoint
import ru.alneria.sdk.coordinates.Latitude
import ru.alneria.sdk.coordinates.Longitude

open class Geometry

class PolylineGeometry(val points: List<GeoPoint>) : Geometry()

data class GeoPointWithElevation(val latitude: Latitude, val longitude: Longitude) {
    constructor(latitude: Double, longitude: Double) : this(Latitude(latitude), Longitude(longitude))
}
