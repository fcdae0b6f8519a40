/*
 * A stateless String function that strips leading and trailing whitespace from its input.
 */
package com.zenrenix.obsavan.ui.favorite

object TrimFunction : (String) -> String {
    fun trim(text: String): String = text.trim()

    override fun invoke(p0: String): String = trim(p0)
}
