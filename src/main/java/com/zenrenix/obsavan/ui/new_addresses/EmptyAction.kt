/*
 * A shared singleton function of no arguments that does nothing and returns Unit.
 */
package com.zenrenix.obsavan.ui.new_addresses

import kotlin.jvm.internal.Lambda

object EmptyAction : Lambda<Unit>(0), Function0<Unit> {

    fun invoke_2() {}

    override fun invoke() = invoke_2()
}
