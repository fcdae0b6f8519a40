/*
 * Maps any Throwable to a new empty ArrayList, dropping the error so the caller sees no results.
 */
package com.zenrenix.obsavan.ui.favorite

import java.util.ArrayList

object EmptyListOnErrorMapper : (Throwable) -> ArrayList<Any> {
    fun mapErrorToEmptyList(it: Throwable): ArrayList<Any> {
        return ArrayList()
    }

    override fun invoke(it: Throwable): ArrayList<Any> = mapErrorToEmptyList(it)
}
