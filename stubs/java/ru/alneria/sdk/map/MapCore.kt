// Stand-in for the core of the map SDK under ru/** (its native renderer is not in the tree and not served):
// the map, its camera and the value types that the SDK's Kotlin layer names. The camera keeps what it is given;
// nothing is drawn and no map becomes ready.
package ru.alneria.sdk.map

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import ru.alneria.sdk.MutableStatefulChannelImpl
import ru.alneria.sdk.NativeObject
import ru.alneria.sdk.StatefulChannel
import ru.alneria.sdk.coordinates.Bearing
import ru.alneria.sdk.coordinates.GeoPoint
import ru.alneria.sdk.geometry.GeoPointWithElevation

data class Zoom(val value: Float = 0f)

data class StyleZoom(val value: Float = 0f)

data class Tilt(val value: Float = 0f)

data class CameraPosition(
    val point: GeoPoint,
    val zoom: Zoom = Zoom(0f),
    val tilt: Tilt = Tilt(0f),
    val bearing: Bearing = Bearing(0.0),
)

data class ScreenPoint(val x: Float = 0f, val y: Float = 0f)

data class ScreenShift(val dx: Float = 0f, val dy: Float = 0f)

data class Padding(val left: Int = 0, val top: Int = 0, val right: Int = 0, val bottom: Int = 0)

data class LogicalPixel(val value: Float = 0f)

data class ZIndex(val value: Int = 0)

data class Opacity(val value: Float = 0f)

data class Anchor(val x: Float = 0.5f, val y: Float = 0.5f)

data class Color(val argb: Int = 0)

data class DevicePpi(val value: Float = 0f)

enum class CameraFollowState {
    OFF,
    FOLLOW_POSITION,
    FOLLOW_DIRECTION,
}

enum class FollowBearing { OFF }

enum class FollowStyleZoom { OFF }

enum class MapRenderMode {
    SURFACE,
    TEXTURE,
}

enum class AnimationMode { NORMAL }

/** Whether the map draws a loading plate, and its colour. */
data class MapTheme(val name: String, val loadingBackground: Color) {
    companion object {
        val defaultTheme = MapTheme("day", Color(0xFFF5F5F0.toInt()))
        val defaultDarkTheme = MapTheme("night", Color(0xFF1E1E23.toInt()))
    }
}

open class Event(handle: Long) : NativeObject(handle)

open class InputEvent(handle: Long) : Event(handle)

open class Source(handle: Long) : NativeObject(handle)

class RenderedObject

class RotationCenter

class ScalingCenter

class Attributes

class AttributeValue

class AnimationSettings

class MapDirection

class TextStyle

class Image

class ImageData

class ModelData

class GraphicsPreset

class StyleZoomToTiltRelation

class GlobalMapOptions

class StaticMapOptionsInternal

class GestureManager

interface SimpleClusterRenderer

abstract class ImageLoader

abstract class ModelDataLoader {
    abstract fun load(): ByteArray
}

/** Converts between the map and the screen; without a renderer no point is projectable. */
class Projection internal constructor() : AutoCloseable {
    fun mapToScreen(point: GeoPointWithElevation): ScreenPoint? = null

    override fun close() {}
}

open class BaseCamera

/** The map's camera: keeps its position and padding and tells its position channel of each move. */
class Camera internal constructor(initial: CameraPosition) : BaseCamera(), AutoCloseable {
    private val positions = MutableStatefulChannelImpl(initial)

    var padding: Padding = Padding()

    var position: CameraPosition
        get() = positions.value
        set(value) {
            positions.value = value
        }

    val positionChannel: StatefulChannel<CameraPosition> get() = positions

    val projection: Projection get() = Projection()

    /** Without a renderer the camera takes [position] at once; the move's result never arrives. */
    fun move(position: CameraPosition, time: ru.alneria.sdk.Duration, animationType: CameraAnimationType): ru.alneria.sdk.Future<CameraAnimatedMoveResult> {
        this.position = position
        return ru.alneria.sdk.Future()
    }

    override fun close() {}
}

class Map internal constructor(val camera: Camera)

/** The map's view: a plain frame; with no renderer its map never becomes ready. */
open class MapView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {
    /** There is no renderer, so the map never becomes ready and [callback] is not called. */
    fun getMapAsync(callback: (Map) -> Unit) {}
}

/** A view inside a [MapView] that works on its map once attached to it. */
abstract class MapControl @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {
    abstract fun attachToMap(map: Map)

    abstract fun detachFromMap(map: Map)

    fun findMapView(): MapView? = findMapView(this)
}

/** The nearest [MapView] among the ancestors of [view]. */
fun findMapView(view: View): MapView? {
    var parent = view.parent
    while (parent != null) {
        if (parent is MapView) return parent
        parent = parent.parent
    }
    return null
}

/** The map's content padding that leaves [mapView] uncovered outside [view]'s own padded content area. */
fun getPadding(view: View, mapView: MapView): Padding {
    val viewLocation = IntArray(2).also { view.getLocationInWindow(it) }
    val mapLocation = IntArray(2).also { mapView.getLocationInWindow(it) }
    val left = viewLocation[0] - mapLocation[0] + view.paddingLeft
    val top = viewLocation[1] - mapLocation[1] + view.paddingTop
    val right = mapLocation[0] + mapView.width - (viewLocation[0] + view.width) + view.paddingRight
    val bottom = mapLocation[1] + mapView.height - (viewLocation[1] + view.height) + view.paddingBottom
    return Padding(maxOf(left, 0), maxOf(top, 0), maxOf(right, 0), maxOf(bottom, 0))
}
