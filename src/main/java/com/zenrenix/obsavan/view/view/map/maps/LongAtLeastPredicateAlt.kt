/*
 * Accepts a Long only when it is greater than or equal to the widened Int threshold.
 */
package com.zenrenix.obsavan.view.view.map.maps

class LongAtLeastPredicateAlt(private val threshold: Int) : (Long) -> Boolean {
    override fun invoke(value: Long): Boolean {
        return value >= threshold
    }
}
