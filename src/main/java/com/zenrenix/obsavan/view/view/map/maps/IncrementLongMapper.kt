/*
 * Maps each Long to its successor, so Long.MAX_VALUE wraps to Long.MIN_VALUE.
 */
package com.zenrenix.obsavan.view.view.map.maps

object IncrementLongMapper : (Long) -> Long {
    override fun invoke(value: Long): Long {
        return value + 1
    }
}
