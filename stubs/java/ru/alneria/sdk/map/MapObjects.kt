// Stand-in for the core of the map SDK under ru/** (not in the tree, not served): the result of the camera's
// animated move, markers and polylines.
package ru.alneria.sdk.map

import ru.alneria.sdk.coordinates.GeoPoint

enum class CameraAnimatedMoveResult { FINISHED, INTERRUPTED }

enum class CameraAnimationType { DEFAULT, LINEAR, SHOW_BOTH_POSITIONS }

/** A point marker on the map. */
class Marker internal constructor(handle: Long) : SimpleMapObject(handle)

class PolylineOptions(
    val points: List<GeoPoint>,
    val width: LogicalPixel = LogicalPixel(1f),
    val color: Color = Color(0),
)

/** A line through [PolylineOptions.points]. */
class Polyline(val options: PolylineOptions) : SimpleMapObject(0L)
