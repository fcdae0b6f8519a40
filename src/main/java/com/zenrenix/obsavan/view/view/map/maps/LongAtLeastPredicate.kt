/*
 * Tests whether a Long is at least the Int threshold, widened to Long.
 */
package com.zenrenix.obsavan.view.view.map.maps

class LongAtLeastPredicate(private val threshold: Int) : (Long) -> Boolean {
    override fun invoke(value: Long): Boolean {
        return value >= threshold
    }
}
