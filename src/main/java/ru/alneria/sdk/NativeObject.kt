/*
 * Base wrapper that holds a native pointer and registers a cleanup action with a shared Cleaner.
 * The action passes that pointer to the native close. equals and hashCode use the native getValue
 * result rather than the raw pointers. initCleaner must set cleaner before any instance is built,
 * because init uses the lateinit cleaner.
 */
package ru.alneria.sdk

/**
 * Parent class for native object containers.
 */
open class NativeObject(private var nativePtr: Long) : AutoCloseable {
    override fun close() {
        synchronized(this) {
            // Zeroing the field makes isValid false. The cleanup action captured the original
            // pointer earlier, so it still closes that pointer.
            this.nativePtr = 0
        }

        cleanup.clean()
    }

    internal fun cloneNativePtr() = clone(nativePtr)
    private val cleanup: Cleanable

    companion object {
        @JvmStatic
        private external fun clone(ptr: Long): Long
        @JvmStatic
        private external fun getValue(ptr: Long): Long
        @JvmStatic
        internal external fun close(ptr: Long)

        private lateinit var cleaner: Cleaner

        @JvmStatic
        private fun initCleaner() {
            cleaner = Cleaner()
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        val this_ = this.nativePtr
        val that = (other as NativeObject).nativePtr

        return getValue(this_) == getValue(that)
    }

    override fun hashCode(): Int {
        return getValue(nativePtr).hashCode()
    }

    init {
        // Releases the native object once this wrapper becomes unreachable or is closed.
        val ptr = nativePtr
        cleanup = cleaner.register(this, object : Runnable {
            override fun run() {
                Companion.close(ptr)
            }
        })
    }

    val isValid: Boolean
        get() = nativePtr != 0L
}
