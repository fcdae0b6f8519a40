package ru.alneria.sdk.map

import ru.alneria.sdk.NativeObject

/** Base MapObject class. */
open class MapObject(handle: Long) : NativeObject(handle) {
    /**
     * Native code stores the user data. Kotlin keeps no field, so every read of userData goes
     * through _userData.
     */
    private external fun _setUserData(
        userData: Any?
    ): Unit

    private external fun _userData(): Any?

    /**
     * User data pointer.
     *
     * SDK simply keeps the data and returns with callbacks where applicable from.
     * SDK does nothing with user data except storing and returning.
     */
    var userData: Any? get() = _userData()
        set(value) {_setUserData(value)}

    companion object { }
}
