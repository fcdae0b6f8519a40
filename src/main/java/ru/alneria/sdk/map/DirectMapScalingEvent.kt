package ru.alneria.sdk.map

import ru.alneria.sdk.Duration

/**
 * Map scaling event
 */
class DirectMapScalingEvent(handle: Long) : InputEvent(handle) {
    companion object {
        /**
         * A zoomDelta of 0.0 is accepted and makes the event do nothing. A null scalingCenter
         * falls back to the viewport center.
         */
        private external fun _constructor(zoomDelta: Float, timestamp: Duration, scalingCenter: ScreenPoint?): Long
    }

    private external fun _scalingCenter(): ScreenPoint?
    /**
     * Screen point (in pixels) to be a center of scaling action.
     * When center is null, center of viewport will be used.
     */

    val scalingCenter: ScreenPoint? get() = _scalingCenter()

    /**
     * The timestamp given to the constructor has no getter here.
     */
    private external fun _zoomDelta(): Float
    /**
     * Zoom change relative to current. 0.0 means NOOP
     */

    val zoomDelta: Float get() = _zoomDelta()

    /**
     * Constructs map scaling event
     *
     * @property zoomDelta Zoom change relative to current. 0.0 means NOOP
     * @property timestamp timestamp event
     * @property scalingCenter Screen point (in pixels) to be a center of scaling action.
     * When center is null, center of viewport will be used.
     */
    constructor(zoomDelta: Float, timestamp: Duration, scalingCenter: ScreenPoint? = null) : this(_constructor(zoomDelta, timestamp, scalingCenter)) { }
}
