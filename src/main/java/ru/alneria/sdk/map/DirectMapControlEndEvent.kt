package ru.alneria.sdk.map

import ru.alneria.sdk.Duration

/**
 * An event about ending the map change
 */
class DirectMapControlEndEvent(handle: Long) : InputEvent(handle) {
    companion object {
        /**
         * The timestamp is passed to native code but has no getter in this class.
         */
        private external fun _constructor(timestamp: Duration): Long
    }


    /**
     * Constructs event about ending the map change
     *
     * @property timestamp timestamp event
     */
    constructor(timestamp: Duration) : this(_constructor(timestamp)) { }
}
