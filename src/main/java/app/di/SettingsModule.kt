/*
 * Creates the settings presenter and view from one Context. The view class from app.settings2 is
 * written fully qualified because the imported SettingsView names a different type.
 */
package app.di

import android.content.Context
import com.zenrenix.obsavan.ui.settings.SettingsItemsView
import com.zenrenix.obsavan.ui.settings.SettingsPresenter
import com.zenrenix.obsavan.ui.settings.SettingsView

class SettingsModule(@JvmField val context: Context) {
    fun createSettingsPresenter(): SettingsView = SettingsPresenter(context)
    fun createSettingsView(): SettingsItemsView = app.settings2.SettingsView(context)
}
