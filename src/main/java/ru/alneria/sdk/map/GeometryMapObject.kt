package ru.alneria.sdk.map

import ru.alneria.sdk.StatefulChannel
import ru.alneria.sdk.coordinates.GeoRect
import ru.alneria.sdk.geometry.Geometry

/**
 * An object on the map with arbitrary geometry
 */
class GeometryMapObject(handle: Long) : MapObject(handle) {
    /**
     * The empty companion object lets extension functions be attached to GeometryMapObject.
     */
    companion object

    /**
     * A geometry of this object
     */
    private external fun _geometry(): Geometry
    /**
     * The geometry property setter delegates here. geometryChannel is documented to carry the
     * resulting changes.
     */
    private external fun _setGeometry(geometry: Geometry)
        /**
     * Channel with stateful changes of this object's geometry
     */
    private external fun _geometryChannel(): StatefulChannel<Geometry>
    /**
     * A world-space bounding rectangle of this object
     *
     * @throws DgisException Description: Object handle cannot be null.
     */
    private external fun _bounds(): GeoRect
    /**
     * A settings of the animation that will be played when object geometry changes
     */
    private external fun _animationSettings(): AnimationSettings
    /**
     * Attributes of this map object
     */
    private external fun _objectAttributes(): Attributes

    /**
     * A settings of the animation that will be played when object geometry changes
     */
    val animationSettings: AnimationSettings get() = _animationSettings()

    /**
     * Subscribe to this channel to react to geometry changes instead of polling the geometry
     * property.
     */
    val geometryChannel: StatefulChannel<Geometry> get() = _geometryChannel()

    /**
     * A world-space bounding rectangle of this object
     *
     * @throws DgisException Description: Object handle cannot be null.
     */
    val bounds: GeoRect get() = _bounds()

    /**
     * Attributes of this map object
     */
    val objectAttributes: Attributes get() = _objectAttributes()
    /**
     * A geometry of this object
     */
    var geometry: Geometry get() = _geometry()
                set(value) = _setGeometry(value)



    /**
     * The draggable and visible flags each have a getter, a setter and a channel. Per the property
     * docs, setting a flag triggers its channel.
     */
    private external fun _isVisibleChannel(): StatefulChannel<Boolean>
    private external fun _isDraggableChannel(): StatefulChannel<Boolean>
    private external fun _isDraggable(): Boolean
    private external fun _setDraggable(isDraggable: Boolean)
    private external fun _isVisible(): Boolean
    private external fun _setVisible(isVisible: Boolean)

    /**
     * Every access calls into native code, so no channel reference is kept here.
     */
    val isDraggableChannel: StatefulChannel<Boolean> get() = _isDraggableChannel()
    val isVisibleChannel: StatefulChannel<Boolean> get() = _isVisibleChannel()

    /**
     * True if this object is in draggable state. Changing the property triggers the channel
     *
     * @see [isDraggableChannel]
     * @throws DgisException Description: Object handle cannot be null.
     */
    var isDraggable: Boolean get() = _isDraggable()
                set(value) = _setDraggable(value)


    /**
     * After hiding an object, it will intersect with other objects on the map
     * and will not be accessible by coordinate tapping.
     * True if object is displayed on map. Changing this property causes
     * [isVisibleChannel] to be triggered
     *
     * @see isVisibleChannel
     * @throws DgisException Description: Object handle cannot be null.
     */
var isVisible: Boolean get() = _isVisible()
                set(value) = _setVisible(value)
}
