package ru.alneria.sdk.map

import ru.alneria.sdk.NativeObject
import ru.alneria.sdk.StatefulChannel

/**
 * My location button model.
 */
class MyLocationControlModel internal constructor(handle: Long) : NativeObject(handle) {

    /**
     * Initializes the button model with the desired map.
     *
     * @param map Map for which the model is created.
     */
    constructor(map: Map) : this(_constructor(map))

    /**
     * Current camera follow state.
     */
    val followState: CameraFollowState
        get() = _followState()
    /**
     * Read from native code on every access; nothing is cached on the Kotlin side.
     */
    private external fun _followState(): CameraFollowState

    /**
     * Current camera follow state channel.
     */
    val followStateChannel: StatefulChannel<CameraFollowState>
        get() = _followStateChannel()
    /**
     * Fetched from native code on each access; the connection returned by connect must be closed
     * to stop updates.
     */
    private external fun _followStateChannel(): StatefulChannel<CameraFollowState>

    /**
     * Button availability state.
     */
    val isEnabled: Boolean
        get() = _isEnabled()
    private external fun _isEnabled(): Boolean

    /**
     * Button availability state channel.
     */
    val isEnabledChannel: StatefulChannel<Boolean>
        get() = _isEnabledChannel()
    /**
     * MyLocationControl connects to this channel to toggle the button's enabled state.
     */
    private external fun _isEnabledChannel(): StatefulChannel<Boolean>

    /**
     * Callback called when the button is pressed.
     */
    external fun onClicked()

    /**
     * Static because no instance exists yet; the returned handle is passed to NativeObject by the
     * public constructor.
     */
    companion object {
        @JvmStatic
        private external fun _constructor(
            map: Map,
        ): Long
    }
}
