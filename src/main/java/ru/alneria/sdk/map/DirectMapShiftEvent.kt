package ru.alneria.sdk.map

import ru.alneria.sdk.Duration

/**
 * A communication down event
 */
class DirectMapShiftEvent(handle: Long) : InputEvent(handle) {
    companion object {
        /**
         * Unlike rotation and scaling, the anchor point here is required and cannot be null. Both
         * values are in screen pixels.
         */
        private external fun _constructor(screenShift: ScreenShift, shiftedPoint: ScreenPoint, timestamp: Duration): Long
    }

    private external fun _screenShift(): ScreenShift

    val screenShift: ScreenShift get() = _screenShift()

    /**
     * Screen point (in pixels) to be the center of the shift action.
     */
    private external fun _shiftedPoint(): ScreenPoint

    /**
     * This reads the point back from the native object on every access.
     */
    val shiftedPoint: ScreenPoint get() = _shiftedPoint()


    /**
     * Constructs a communication down event
     *
     * @property screenShift shift from previous point.
     * @property shiftedPoint Screen point (in pixels) to be the center of the shift action.
     * @property timestamp timestamp event
     */
    constructor(screenShift: ScreenShift, shiftedPoint: ScreenPoint, timestamp: Duration) : this(_constructor(screenShift, shiftedPoint, timestamp)) { }
}
