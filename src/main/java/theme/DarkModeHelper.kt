package theme

import androidx.appcompat.app.AppCompatDelegate

/**
 * Switches the app between day and night themes: each call takes one of AppCompatDelegate's
 * MODE_NIGHT_* values and applies it to every activity.
 */
object DarkModeHelper {
    @JvmStatic
    fun setMode(mode: Int) = AppCompatDelegate.setDefaultNightMode(mode)

    @JvmStatic
    fun setNightMode(mode: Int) = setMode(mode)

    @JvmStatic
    fun applyNightMode(mode: Int) = setMode(mode)

    @JvmStatic
    fun applyMode(mode: Int) = setMode(mode)

    @JvmStatic
    fun applyMode2(mode: Int) = setMode(mode)

    @JvmStatic
    fun setAppDarkMode(mode: Int) = setMode(mode)

    @JvmStatic
    fun setDefaultNightMode(mode: Int) = setMode(mode)
}
