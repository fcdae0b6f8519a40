/*
 * Random generator whose subclasses supply only nextBits, from which the int and double methods
 * are derived. A ranged int is drawn from [from, until) with rejection so values stay uniform. The
 * companion forwards every call to a platform-supplied instance and serializes as a proxy object.
 */
package util.random

import platform.Platforms
import java.io.Serializable

abstract class RandomSource internal constructor() {
    abstract fun nextBits(bitCount: Int): Int

    open fun nextInt(): Int {
        return nextBits(32)
    }

    open fun nextInt(until: Int): Int {
        return nextInt(0, until)
    }

    open fun nextInt(from: Int, until: Int): Int {
        RandomUtils.checkRange(from, until)
        // Overflows to negative when the range exceeds Int, which sends the call to the else
        // branch.
        val n = until - from
        return if (n > 0 || n == Int.MIN_VALUE) {
            // True only for powers of two: 8 and -8 is 8.
            if (n and -n == n) {
                // power of two: take the needed bits directly
                nextBits(RandomUtils.log2(n)) + from
            } else {
                // reject values from the incomplete last block to stay uniform
                var bits: Int
                var value: Int
                do {
                    // The shift leaves a non-negative 31-bit value.
                    bits = nextInt().ushr(1)
                    value = bits % n
                } while (bits - value + (n - 1) < 0)
                value + from
            }
        } else {
            // range wider than Int: draw until the value falls inside
            var rand: Int
            do {
                // For example, from -2000000000 and until 2000000000 make n negative, so whole
                // ints are drawn until one lands in range.
                rand = nextInt()
            } while (rand < from || rand >= until)
            rand
        }
    }

    open fun nextDouble(): Double {
        // The two parts supply 53 bits in total.
        return DoubleBits.fromParts(nextBits(26), nextBits(27))
    }

    /** Shared instance that delegates to the platform's default source. */
    companion object DefaultRandom : RandomSource(), Serializable {
        /**
         * Fetched once, when the companion is initialized.
         */
        private val defaultInstance: RandomSource = Platforms.implementation.defaultRandom()

        override fun nextBits(bitCount: Int): Int {
            return defaultInstance.nextBits(bitCount)
        }

        override fun nextInt(): Int {
            return defaultInstance.nextInt()
        }

        override fun nextInt(until: Int): Int {
            return defaultInstance.nextInt(until)
        }

        override fun nextInt(from: Int, until: Int): Int {
            return defaultInstance.nextInt(from, until)
        }

        override fun nextDouble(): Double {
            return defaultInstance.nextDouble()
        }

        /**
         * Writing the companion stores only the proxy object, never the delegate instance.
         */
        private fun writeReplace(): Any {
            return SerializedDefaultRandom
        }

        // Resolves back to the shared instance on deserialization
        private object SerializedDefaultRandom : Serializable {
            private const val serialVersionUID = 0L

            private fun readResolve(): Any {
                return DefaultRandom
            }
        }
    }
}
