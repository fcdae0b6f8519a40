/*
 * Supplies the parent's random property from a java.util.Random created lazily on each thread's
 * first access.
 */
package util.random

import java.util.Random

class ThreadLocalRandomSource2 internal constructor()
    : ThreadLocalRandomSource() {
    // One java.util.Random per thread
    private val threadLocal = object : ThreadLocal<Random>() {
        override fun initialValue(): Random = Random()
    }

    /**
     * Each read returns the calling thread's own instance.
     */
    override val random: Random
        get() = threadLocal.get()
}
