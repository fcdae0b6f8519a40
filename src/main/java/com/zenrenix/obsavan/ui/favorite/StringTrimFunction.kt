/*
 * A stateless String function that returns its input without leading or trailing whitespace.
 */
package com.zenrenix.obsavan.ui.favorite

object StringTrimFunction : (String) -> String {
    fun trim(text: String): String = text.trim()

    override fun invoke(p0: String): String = trim(p0)
}
