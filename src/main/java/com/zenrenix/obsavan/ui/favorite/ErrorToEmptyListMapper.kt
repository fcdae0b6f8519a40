/*
 * Replaces whatever error arrives with a fresh empty ArrayList, so a failure looks like no
 * results.
 */
package com.zenrenix.obsavan.ui.favorite

import java.util.ArrayList

object ErrorToEmptyListMapper : (Throwable) -> ArrayList<Any> {
    fun mapErrorToEmptyList(it: Throwable): ArrayList<Any> {
        return ArrayList()
    }

    override fun invoke(it: Throwable): ArrayList<Any> = mapErrorToEmptyList(it)
}
