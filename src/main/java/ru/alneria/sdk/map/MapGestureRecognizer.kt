package ru.alneria.sdk.map

import ru.alneria.sdk.Channel
import ru.alneria.sdk.NativeObject

/**
 * Map gesture recognizer.
 *
 * MapGestureRecognizer recognizes gestures from given TouchEvent
 * and forwards it as specific events via channels.
 *
 * Recognizer does not consume touch events and only forwards it.
 *
 * Tips: For best experience forward all TouchEvents from view that listens it to the recognizer.
 */
class MapGestureRecognizer internal constructor(handle: Long) : NativeObject(handle) {
    /**
     * The native _constructor builds the recognizer for the given map and returns the handle this
     * object wraps.
     */
    constructor(map: Map) : this(_constructor(map))

    private external fun _longTouch(): Channel<ScreenPoint>

    /**
     * Each read calls into native code. The channel is not cached on the Kotlin side.
     */
    val longTouch: Channel<ScreenPoint> get() = _longTouch()

    private external fun _tap(): Channel<ScreenPoint>

    val tap: Channel<ScreenPoint> get() = _tap()

    private external fun _dragBegin(): Channel<DragBeginData>

    val dragBegin: Channel<DragBeginData> get() = _dragBegin()

    private external fun _dragMove(): Channel<ScreenPoint>

    val dragMove: Channel<ScreenPoint> get() = _dragMove()

    private external fun _dragEnd(): Channel<Unit>

    val dragEnd: Channel<Unit> get() = _dragEnd()

    /**
     * May return null, so callers must handle a missing manager.
     */
    private external fun _gestureManager(): GestureManager?

    /** Gesture manager. */
    val gestureManager: GestureManager?
        get() = _gestureManager()

    /**
     * Process touch event.
     *
     * @param eventPtr - pointer to MotionEvent (must be valid).
     */
    external fun processTouchEvent(eventPtr: Long): Boolean

    /**
     * Cancel any currently processed gestures.
     */
    external fun cancel(): Unit

    /**
     * Add synthetic touch point with given parameters.
     *
     * Tip: This method can be useful to navigate the map using a gamepad.
     *
     * @param x screen x coordinate of the touch point.
     * @param y screen y coordinate of the touch point.
     * @param radiusX gamepad joystick x axis.
     * @param radiusY gamepad joystick y axis.
     */
    external fun addTouchPoint(
        x: Int,
        y: Int,
        radiusX: Float,
        radiusY: Float
    ): Unit

    /**
     * Callback for device ppi change.
     *
     * Call this method in order to support device ppi changes.
     *
     * Tip: Treat changes to devicePpi as synonymous to changes to physical screen size.
     *
     * @param ppi - ppi of new device display.
     */
    external fun onDevicePpiChanged(ppi: DevicePpi): Unit

    /**
     * _constructor has to be static because it runs inside the this(...) delegation, before any
     * instance exists.
     */
    companion object {
        @JvmStatic
        @Suppress("JNI")
        private external fun _constructor(map: Map): Long
    }
}
