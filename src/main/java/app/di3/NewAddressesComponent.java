/*
 * Wires a NewAddressesActivity from one NewAddressesModule: the adapter factory's result is passed
 * to setActivityPresenter and the view factory's result to setActivityView. The Builder requires a
 * non-null module before build(), and the built Impl reuses that module for every injectMembers
 * call.
 */
package app.di3;

import static dagger.internal.Preconditions.checkBuilderRequirement;
import static dagger.internal.Preconditions.checkNotNull;

import app.di.NewAddressesAdapterModule_ProvideAdapterFactory;
import app.di.NewAddressesModule;
import app.di.NewAddressesViewModule_ProvideViewFactory;

import com.zenrenix.obsavan.ui.new_addresses.NewAddressesActivity;

public abstract class NewAddressesComponent {

    public static Builder builder() {
        return new Builder();
    }

    public static final class Impl implements NewAddressesActivityInjector {
        public final Impl self = this;
        public final NewAddressesModule module;

        /**
         * No null check here; the guard lives in Builder.setModule and Builder.build.
         */
        public Impl(NewAddressesModule moduleParam) {
            this.module = moduleParam;
        }

        @Override
        public void injectMembers(NewAddressesActivity newAddressesActivity) {
            injectNewAddressesActivity(newAddressesActivity);
        }

        public final NewAddressesActivity injectNewAddressesActivity(NewAddressesActivity instance) {
            // Written with its package because the simple name NewAddressesActivityInjector in
            // this package is the interface Impl implements.
            app.address.view.NewAddressesActivityInjector.setActivityPresenter(instance,
                    NewAddressesAdapterModule_ProvideAdapterFactory.provideAdapter(module));
            app.address.view.NewAddressesActivityInjector.setActivityView(instance,
                    NewAddressesViewModule_ProvideViewFactory.provideView(module));

            return instance;
        }
    }

    public static final class Builder {
        public NewAddressesModule module;

        public Builder() {
        }

        public NewAddressesComponent.Builder setModule(NewAddressesModule module) {
            this.module = checkNotNull(module);
            return this;
        }

        /**
         * Each call wraps the same module in a new Impl.
         */
        public NewAddressesActivityInjector build() {
            checkBuilderRequirement(module, NewAddressesModule.class);
            return new Impl(module);
        }
    }
}
