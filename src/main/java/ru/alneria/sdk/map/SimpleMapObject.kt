package ru.alneria.sdk.map

import ru.alneria.sdk.LevelId
import ru.alneria.sdk.coordinates.GeoRect

/**
 * Native wrapper for map objects that have bounds, a level and a Z-index
 */
public open class SimpleMapObject(nativePtr: Long) : MapObject(nativePtr) {

    /** Get bounding rectangle of the map object. */
    public val bounds: GeoRect
        get() = _bounds()

    /**
     * Every read and write goes straight to the native object; nothing is cached on the Kotlin
     * side.
     */
    public var zIndex: ZIndex
        get() = _zIndex()
        set(value) {
            _setZIndex(value)
        }

    /** Get flag of the map object visibility. */
    public var isVisible: Boolean
        get() = _isVisible()
        set(value) {
            _setVisible(value)
        }

    /**
     * Level of the map the object belongs to, or null if it has none.
     */
    public var levelId: LevelId?
        get() = _levelId()
        set(id) {
            // Null is accepted and means the object belongs to no level, matching what the getter
            // reports.
            _setLevelId(id)
        }

    private external fun _setZIndex(zIndex: ZIndex)

    private external fun _zIndex(): ZIndex

    private external fun _bounds(): GeoRect

    private external fun _isVisible(): Boolean

    private external fun _setVisible(visible: Boolean)

    private external fun _levelId(): LevelId?

    private external fun _setLevelId(id: LevelId?)

    public companion object
}
