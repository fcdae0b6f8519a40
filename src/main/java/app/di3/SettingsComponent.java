/*
 * Builds an injector for SettingsActivity from a SettingsModule. The Builder stores the module,
 * and build() demands it before returning SettingsComponentImpl. Its inject method writes a
 * presenter from SettingsPresenterModule and a view from SettingsDependencyModule into the
 * activity through SettingsActivityInjector.
 */
package app.di3;

import app.di.SettingsDependencyModule;
import app.di.SettingsModule;
import app.di.SettingsPresenterModule;
import app.settings2.SettingsActivityInjector;
import com.zenrenix.obsavan.ui.settings.SettingsActivity;
import dagger.internal.Preconditions;

public abstract class SettingsComponent {

    public static SettingsComponent.Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        public SettingsModule module;

        public Builder() {}

        public SettingsComponent.Builder setModule(SettingsModule module) {
            // Null is rejected here, so a bad argument surfaces at the call that passed it.
            this.module = Preconditions.checkNotNull(module);
            return this;
        }

        public SettingsInjector build() {
            // Throws IllegalStateException when no module was set.
            Preconditions.checkBuilderRequirement(module, SettingsModule.class);
            return new SettingsComponentImpl(module);
        }
    }

    public static final class SettingsComponentImpl implements SettingsInjector {
        public final SettingsComponentImpl component = this;
        public final SettingsModule module;

        public SettingsComponentImpl(SettingsModule module) {
            this.module = module;
        }

        @Override
        public void inject(SettingsActivity settingsActivity) {
            injectSettingsActivity(settingsActivity);
        }

        /**
         * Both modules are asked afresh on each call, and the presenter is written before the
         * view.
         */
        public final SettingsActivity injectSettingsActivity(SettingsActivity activity) {
            SettingsActivityInjector.injectPresenter(activity, SettingsPresenterModule.provide(module));
            SettingsActivityInjector.injectView(activity, SettingsDependencyModule.provide(module));
            return activity;
        }
    }


}
