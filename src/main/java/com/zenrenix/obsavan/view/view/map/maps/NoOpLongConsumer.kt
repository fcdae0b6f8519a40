/*
 * Consumes a Long and does nothing with it.
 */
package com.zenrenix.obsavan.view.view.map.maps

internal object NoOpLongConsumer : (Long) -> Unit {
    public override fun invoke(value: Long) {
    }
}
