package platform

import util.random.RandomSource
import util.random.ThreadLocalRandomSource2

/** The platform's implementations: the default random source. */
object Platforms {
    val implementation = Implementation()

    class Implementation {
        fun defaultRandom(): RandomSource = ThreadLocalRandomSource2()
    }
}
