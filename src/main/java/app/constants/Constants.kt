/*
 * Holds a fixed set of integer ids and a version constant.
 */
package app.constants

abstract class Constants {
    companion object {

        private val ids = setOf(7, 20)

        fun getIds(): Set<Int> {
            return ids
        }
        const val VERSION = 1
    }


}
