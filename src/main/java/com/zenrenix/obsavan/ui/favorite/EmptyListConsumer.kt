/*
 * A single shared list callback that ignores any list it gets, even null.
 */
package com.zenrenix.obsavan.ui.favorite

object EmptyListConsumer : (List<*>?) -> Unit {
    fun accept(list: List<*>?) {}

    override fun invoke(list: List<*>?) {
        accept(list)
    }
}
