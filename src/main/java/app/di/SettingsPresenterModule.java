/*
 * Static factory that returns the presenter from SettingsModule.createSettingsPresenter and
 * rejects null before returning it.
 */
package app.di;

import com.zenrenix.obsavan.ui.settings.SettingsView;

import dagger.internal.Preconditions;

public final class SettingsPresenterModule {
    private SettingsPresenterModule() {
    }

    public static SettingsView provide(SettingsModule module) {
        return Preconditions.checkNotNullFromProvides(module.createSettingsPresenter());
    }
}
