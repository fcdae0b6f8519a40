package util.random

/** Range checks and bit helpers used by RandomSource. */
internal object RandomUtils {
    fun checkRange(from: Int, until: Int) {
        require(until > from) { "Random range is empty: [$from, $until)." }
    }

    /** Floor of log2 of a positive value: the index of its highest set bit. */
    fun log2(value: Int): Int = 31 - Integer.numberOfLeadingZeros(value)
}

/** Builds a double in [0, 1) from 53 random bits given as a high 26-bit and a low 27-bit part. */
internal object DoubleBits {
    fun fromParts(hi26: Int, low27: Int): Double = (hi26.toLong().shl(27) + low27) / (1L shl 53).toDouble()
}
