/*
 * Wires a DralaRixActivity with a presenter and a DralaRix view taken from one DralaRixModule.
 * Callers chain builder(), setModule and build() to get a DralaRixInjector. Each inject call
 * passes the stored module to the two factories and gives the results to the dralarix helpers,
 * presenter before view. The module is fixed once Impl is built, so every injected activity draws
 * from the same module.
 */
package app.di3;

import static dagger.internal.Preconditions.checkBuilderRequirement;
import static dagger.internal.Preconditions.checkNotNull;

import app.di.DralaRixModule;
import app.di.DralaRixPresenterModule_ProvidePresenterFactory;
import app.di.DralaRixViewModule_ProvideDralaRixViewFactory;

import com.zenrenix.obsavan.ui.vehicle_sharing.DralaRixActivity;

public abstract class DralaRixComponent {

    public static Builder builder() {
        return new Builder();
    }

    public static final class Impl implements DralaRixInjector {
        public final Impl self = this;
        public final DralaRixModule module;

        public Impl(DralaRixModule moduleParam) {
            this.module = moduleParam;
        }

        @Override
        public void inject(DralaRixActivity target) {
            injectDralaRixActivity(target);
        }

        /**
         * Returns the same activity instance it was given, after both setters have run.
         */
        public final DralaRixActivity injectDralaRixActivity(DralaRixActivity instance) {
            // The helper is written with its package name because this package has its own
            // DralaRixInjector interface, which the simple name would resolve to.
            dralarix.DralaRixInjector.injectPresenter(instance,
                    DralaRixPresenterModule_ProvidePresenterFactory.providePresenter(module));
            dralarix.DralaRixInjector.injectView(instance,
                    DralaRixViewModule_ProvideDralaRixViewFactory.provideDralaRixView(module));

            return instance;
        }
    }

    public static final class Builder {
        public DralaRixModule module;

        public Builder() {
        }

        public DralaRixComponent.Builder setModule(DralaRixModule module) {
            this.module = checkNotNull(module);
            return this;
        }

        /**
         * Fails with IllegalStateException when no module was set; otherwise returns a new Impl
         * each time.
         */
        public DralaRixInjector build() {
            checkBuilderRequirement(module, DralaRixModule.class);
            return new Impl(module);
        }
    }
}
