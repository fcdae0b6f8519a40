package ru.alneria.sdk.map

import ru.alneria.sdk.Context
import ru.alneria.sdk.DgisObjectId
import ru.alneria.sdk.StatefulChannel

/**
 * Data source for working with 2GIS
 */
class DgisSource(handle: Long) : Source(handle) {
    /**
     * All three factories return the base Source type, not DgisSource.
     */
    companion object {
        /**
         * Create main data source for working with data from 2GIS
         */
        @JvmStatic
        external fun createDgisSource(context: Context): Source

        /**
         * ! Under construction.
         */
        @JvmStatic
        external fun `$createCommercialDgisSource`(context: Context): Source

        /**
         * Create data source for journey highlight layer
         */
        @JvmStatic
        external fun `$createImmersiveRoadsDgisSource`(context: Context): Source
    }

    private external fun _highlightedObjects(): List<DgisObjectId>
    private external fun _highlightedObjectsChannel(): StatefulChannel<List<DgisObjectId>>

    /**
     * Each read calls into native code, so the list reflects the state at the time of the call.
     */
    val highlightedObjects: List<DgisObjectId> get() = _highlightedObjects()

    /**
     * Subscribe to this channel to follow highlight changes rather than polling
     * highlightedObjects.
     */
    fun getHighlightedObjectsChannel(): StatefulChannel<List<DgisObjectId>> {
        return _highlightedObjectsChannel()
    }

    /**
     * Set/reset highlight pattern for objects managed by this source.
     * When highlight is set, it will draw around an object.
     *
     * @param items Identifiers of objects to highlight.
     * @param isHighlighted Set to true if you want to highlight, false otherwise.
     */
    external fun setHighlighted(items: List<DgisObjectId>, isHighlighted: Boolean)
}
