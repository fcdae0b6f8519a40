/*
 * Compares values by their own compareTo, in ascending order; reversed() returns
 * ReverseNaturalOrder instead of a wrapping comparator.
 */
package app.sort

import java.util.Comparator

object NaturalOrder : Comparator<Comparable<Any?>> {

    fun compareNatural(a: Comparable<Any?>, b: Comparable<Any?>): Int {
        return a.compareTo(b)
    }

    override fun compare(a: Comparable<Any?>, b: Comparable<Any?>): Int {
        return compareNatural(a, b)
    }

    override fun reversed(): Comparator<Comparable<Any?>> = ReverseNaturalOrder
}
