/*
 * Copies the current SharedPreferences entries into a map, keeping only the given keys (every key
 * when keys is null) and turning string sets into lists.
 */
package preferences

import android.content.SharedPreferences

class FilteredPreferences(
    private val prefs: SharedPreferences,
    private val keys: Set<String>?
) {
    fun snapshot(): Map<String, Any?> =
        prefs.all
            .filterKeys { key -> keys?.contains(key) ?: true }
            .mapValues { entry ->
                when (val value = entry.value) {
                    is Set<*> -> value.toList()
                    else -> value
                }
            }
}
