package ru.alneria.sdk.directory

import ru.alneria.sdk.coordinates.GeoPoint
import ru.alneria.sdk.geometry.PolylineGeometry

/**
 * Описание геометрии маршрута общественного транспорта.
 * @param line - линия маршрута.
 * @param centroid - центроид маршрута.
 */
data class PublicTransportRouteGeometry(
    val line: PolylineGeometry,
    val centroid: GeoPoint?
) {
    /**
     * The empty companion object lets extension functions be called on the type name.
     */
    companion object
}
