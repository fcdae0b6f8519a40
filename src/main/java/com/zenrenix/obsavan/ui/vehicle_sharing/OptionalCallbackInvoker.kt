/*
 * Turns a nullable callback into a function that runs it, or nothing if null.
 */
package com.zenrenix.obsavan.ui.vehicle_sharing

class OptionalCallbackInvoker(private val callback: (() -> Unit)?) : () -> Unit {
    override fun invoke() {
        callback?.invoke()
    }
}
