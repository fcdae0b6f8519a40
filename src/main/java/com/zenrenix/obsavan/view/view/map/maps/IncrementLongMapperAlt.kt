/*
 * Returns value plus one, and Long.MAX_VALUE overflows to Long.MIN_VALUE.
 */
package com.zenrenix.obsavan.view.view.map.maps

object IncrementLongMapperAlt : (Long) -> Long {
    override fun invoke(value: Long): Long {
        return value + 1
    }
}
