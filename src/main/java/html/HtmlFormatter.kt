package html

import androidx.core.text.HtmlCompat

/**
 * Turns text with HTML markup and entities into the plain text it shows.
 */
object HtmlFormatter {
    @JvmStatic
    fun format(text: String?): String = HtmlCompat.fromHtml(text.orEmpty(), HtmlCompat.FROM_HTML_MODE_LEGACY).toString()
}
