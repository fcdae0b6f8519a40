package com.zenrenix.obsavan.ui.favorite

/**
 * Trims surrounding whitespace; a string of only blanks becomes empty.
 */
object StringTrimFunction : (String) -> String {
    fun trim(p0: String): String = p0.trim()

    override fun invoke(p0: String): String = trim(p0)
}
