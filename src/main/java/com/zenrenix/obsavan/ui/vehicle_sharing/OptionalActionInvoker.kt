/*
 * Non-null function wrapper over a nullable action; when null, invoking does nothing.
 */
package com.zenrenix.obsavan.ui.vehicle_sharing

class OptionalActionInvoker(private val action: (() -> Unit)?) : () -> Unit {
    override fun invoke() {
        action?.invoke()
    }
}
