package ru.alneria.sdk.map

/**
 * An event about starting the map change
 */
class DirectMapControlBeginEvent(handle: Long) : Event(handle) {
    companion object {
        /**
         * This event takes no timestamp and extends Event, not InputEvent.
         */
        private external fun _constructor(): Long
    }


    /**
     * Constructs event about starting the map change
     */
    constructor() : this(_constructor()) { }
}
