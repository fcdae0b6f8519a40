package ru.alneria.sdk.map

import ru.alneria.sdk.Duration
import ru.alneria.sdk.coordinates.Bearing

/**
 * Map rotation event
 */
class DirectMapRotationEvent(handle: Long) : InputEvent(handle) {
    companion object {
        /**
         * Builds the native event and returns its handle for the primary constructor. The docs say
         * a delta over 180 degrees throws IllegalStateException.
         */
        private external fun _constructor(bearingDelta: Bearing, timestamp: Duration, rotationCenter: ScreenPoint?): Long
    }

    /**
     * Both getters query the native object. A null center means the viewport center is used.
     */
    private external fun _bearingDelta(): Bearing
    private external fun _rotationCenter(): ScreenPoint?

    /**
     * Angle change relative to current
     */
    val bearingDelta: Bearing get() = _bearingDelta()

    /**
     * Screen point (in pixels) to be a center of rotation action.
     * When center is null, center of viewport will be used.
     */
    val rotationCenter: ScreenPoint? get() = _rotationCenter()


    /**
     * Constructs angle change relative to current
     *
     * @property bearingDelta angle change relative to current
     * @property timestamp timestamp event
     * @property rotationCenter Screen point (in pixels) to be a center of rotation action.
     * When center is null, center of viewport will be used.
     *
     * @throws IllegalStateException if delta angle more than 180 degrees
     */
    constructor(bearingDelta: Bearing, timestamp: Duration, rotationCenter: ScreenPoint? = null) : this(_constructor(bearingDelta, timestamp, rotationCenter)) { }
}
