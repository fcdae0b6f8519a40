// Stand-in for the core of the map SDK under ru/** (not in the tree, not served): coordinate values.
package ru.alneria.sdk.coordinates

data class Latitude(val value: Double = 0.0)

data class Longitude(val value: Double = 0.0)

data class Bearing(val value: Double = 0.0) {
    constructor(value: Float) : this(value.toDouble())
}

data class GeoPoint(val latitude: Latitude, val longitude: Longitude) {
    constructor(latitude: Double, longitude: Double) : this(Latitude(latitude), Longitude(longitude))
}

data class GeoRect(val southWestPoint: GeoPoint, val northEastPoint: GeoPoint)
