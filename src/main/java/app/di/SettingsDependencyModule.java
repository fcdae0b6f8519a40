/*
 * Static factory that returns the SettingsItemsView a SettingsModule creates and throws if that
 * result is null.
 */
package app.di;

import com.zenrenix.obsavan.ui.settings.SettingsItemsView;

import dagger.internal.Preconditions;

public final class SettingsDependencyModule {
    private SettingsDependencyModule() {
    }

    public static SettingsItemsView provide(SettingsModule module) {
        return Preconditions.checkNotNullFromProvides(module.createSettingsView());
    }
}
