package ru.alneria.sdk.map

import ru.alneria.sdk.Duration

/**
 * 2D Map tilt event
 */
class DirectMapTiltEvent(handle: Long) : InputEvent(handle) {
    companion object {
        /**
         * The delta is relative to the current tilt. The timestamp has no getter in this class.
         */
        private external fun _constructor(delta: Float, timestamp: Duration): Long
    }

    private external fun _delta(): Float

    /**
     * Corner change
     */
    val delta: Float get() = _delta()


    /**
     * Constructs 2D Map tilt event
     *
     * @property delta corner change
     * @property timestamp timestamp event
     */
    constructor(delta: Float, timestamp: Duration) : this(_constructor(delta, timestamp)) { }
}
