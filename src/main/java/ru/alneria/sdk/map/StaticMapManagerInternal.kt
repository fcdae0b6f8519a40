/*
 * Wraps a native static map generator built from an SDK Context; generate takes options and
 * returns a Future that resolves to image data.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.Context
import ru.alneria.sdk.Future
import ru.alneria.sdk.NativeObject

class StaticMapManagerInternal(nativePtr: Long) : NativeObject(nativePtr) {
    constructor(context: Context) : this(_constructor(context))

    external fun generate(options: StaticMapOptionsInternal): Future<ImageData>

    companion object {
        @JvmStatic
        private external fun _constructor(context: Context): Long
    }
}
