package ru.alneria.sdk.map

import ru.alneria.sdk.NativeObject

/**
 * Map object manager.
 *
 * Manages a collection of MapObjects. Adds, removes and contains all map objects.
 *
 */
class MapObjectManager internal constructor(handle: Long) : NativeObject(handle) {
    /** Visibility of the manager and all its map objects. */
    private external fun _isVisible(): Boolean
    /**
     * isVisible has no backing field. Each read and write goes to native code, so the value always
     * reflects native state.
     */
    private external fun _setVisible(isVisible: Boolean): Unit
    var isVisible: Boolean get() = _isVisible()
        set(value) {_setVisible(value)}

    /**
     * Add single map object to the manager.
     *
     * @param simpleMapObject to be added, must be from same map instance.
     */
    external fun addObject(
        simpleMapObject: SimpleMapObject
    ): Unit

    /**
     * Add collection of the map objects to the manager.
     *
     * @param simpleMapObjects to be added, must be from same map instance.
     */
    external fun addObjects(
        simpleMapObjects: List<SimpleMapObject>
    ): Unit

    /**
     * Remove single map objects from the manager.
     *
     * @param simpleMapObject to be removed, must be from same map instance.
     */
    external fun removeObject(
        simpleMapObject: SimpleMapObject
    ): Unit

    /**
     * Remove multiple map objects from the manager.
     *
     * @param simpleMapObjects to be removed, must be from same map instance.
     */
    external fun removeObjects(
        simpleMapObjects: List<SimpleMapObject>
    ): Unit

    /**
     * Remove and add multiple map objects from the manager.
     *
     * Alternative to remove and add, works faster.
     *
     * @param toRemove to be removed, must be from same map instance.
     * @param toAdd to be added, must be from same map instance.
     */
    external fun removeAndAddObjects(
        toRemove: List<SimpleMapObject>,
        toAdd: List<SimpleMapObject>
    ): Unit

    /**
     * Clustering all objects at map.
     *
     * @param position - camera position
     * @return List of currently clustered objects.
     */
    external fun clusteringObjects(position: CameraPosition): List<MapObject>

    /**
     * Removes all objects.
     */
    external fun removeAll(): Unit

    /**
     * The factories live here because they return a new manager instead of wrapping an existing
     * handle.
     */
    companion object {
        /**
         * Creates map object manager with generalization.
         *
         * @param map that owns the manager, must be valid and not freed earlier.
         * @param generalizationRadius radius limit in pixels.
         * @param generalizationZoom current map generalization zoom.
         * @param generalizationMinZoom minimal generalization zoom.
         * @param name of the manager.
         * @return created map object manager.
         */
        @JvmStatic
        external
        fun withGeneralization(
            map: Map,
            generalizationRadius: LogicalPixel,
            generalizationZoom: Zoom,
            generalizationMinZoom: Zoom = Zoom(0f),
            name: String? = null
        ): MapObjectManager

        /**
         * This is private and is reached only through the public constructor(map, name) below. It
         * is static because it runs in that constructor's this(...) delegation.
         */
        @JvmStatic
        @Suppress("JNI")
        private external fun _constructor(
            map: Map,
            name: String?
        ): Long

        /**
         * Creates map object manager with clustering.
         *
         * @param map - that owns the manager, must be valid and not freed earlier.
         * @param clusterRadius - radius of cluster's adhesion.
         * @param clusterMaxZoom - zoom limit for cluster visualisation.
         * @param clusterRenderer - renderer of clusters.
         * @param clusterMinZoom - minimal zoom for cluster visualisation.
         * @param name - of the manager.
         * @return created map object manager.
         */
        @JvmStatic
        external
        /**
         * clusterMinZoom defaults to Zoom(0f) and name defaults to null. As with
         * withGeneralization, Java callers must pass every argument.
         */
        fun withClustering(
            map: Map,
            clusterRadius: LogicalPixel,
            clusterMaxZoom: Zoom,
            clusterRenderer: SimpleClusterRenderer,
            clusterMinZoom: Zoom = Zoom(0f),
            name: String? = null
        ): MapObjectManager
    }

    /**
     * Creates map object manager.
     *
     * @param map that owns the manager, must be valid and not freed earlier.
     * @param name of the manager.
     * @return created map object manager.
     */
    constructor(map: Map, name: String? = null) : this(_constructor(map, name))
}
