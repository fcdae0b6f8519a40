/*
 * Swaps the arguments before compareTo, giving descending order: comparing 1 with 2 returns a
 * positive value; reversed() returns NaturalOrder.
 */
package app.sort

import java.util.Comparator

object ReverseNaturalOrder : Comparator<Comparable<Any?>> {
    fun compareReversed(a: Comparable<Any?>, b: Comparable<Any?>): Int {
        return b.compareTo(a)
    }

    override fun compare(a: Comparable<Any?>, b: Comparable<Any?>): Int {
        return compareReversed(a, b)
    }

    override fun reversed(): Comparator<Comparable<Any?>> = NaturalOrder
}
