/*
 * Wraps a native builder for geometry map objects. The no-argument constructor gets a handle from
 * native code, the setters configure geometry, attributes, draggability, visibility and user data,
 * each returning a builder for chaining, and createObject turns that setup into a
 * GeometryMapObject.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.NativeObject
import ru.alneria.sdk.geometry.Geometry

/**
 * Builder class for [GeometryMapObject]
 */
class GeometryMapObjectBuilder(handle: Long) : NativeObject(handle) {
    companion object {
        private external fun _constructor(): Long
    }

    external fun setGeometry(geometry: Geometry): GeometryMapObjectBuilder

    external fun setObjectAttribute(key: String, value: AttributeValue): GeometryMapObjectBuilder

    external fun setObjectAttributes(attrs: kotlin.collections.Map<String, AttributeValue>): GeometryMapObjectBuilder

    external fun setDraggable(isDraggable: Boolean): GeometryMapObjectBuilder

    external fun setVisible(isVisible: Boolean): GeometryMapObjectBuilder

    external fun setUserData(userData: Any?): GeometryMapObjectBuilder

    external fun createObject(): GeometryMapObject


    /**
     * Passes the handle returned by the native _constructor to the primary constructor, so this
     * builder is backed by that native object.
     */
    constructor() : this(_constructor()) { }
}
