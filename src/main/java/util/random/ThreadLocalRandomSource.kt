package util.random

import java.util.Random

/** A RandomSource drawing from the java.util.Random that a subclass supplies. */
abstract class ThreadLocalRandomSource : RandomSource() {
    abstract val random: Random

    // The upper bitCount bits of a 32-bit draw; none when bitCount is 0.
    override fun nextBits(bitCount: Int): Int = random.nextInt().ushr(32 - bitCount) and (-bitCount).shr(31)

    override fun nextInt(): Int = random.nextInt()

    override fun nextInt(until: Int): Int = random.nextInt(until)

    override fun nextDouble(): Double = random.nextDouble()
}
