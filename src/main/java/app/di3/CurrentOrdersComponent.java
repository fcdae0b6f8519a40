/*
 * Wires a CurrentOrdersActivity with a presenter and a view built from one CurrentOrdersModule.
 * builder() and setModule collect the module, and build() returns it inside an Impl typed as this
 * package's CurrentOrdersInjector. Calling inject(CurrentOrdersActivity) on that injector runs the
 * injection. The entry point is named inject rather than injectMembers, to match that interface.
 */
package app.di3;

import static dagger.internal.Preconditions.checkBuilderRequirement;
import static dagger.internal.Preconditions.checkNotNull;

import app.di.CurrentOrdersModule;
import app.di.CurrentOrdersPresenterModule_ProvideCurrentOrdersPresenterFactory;
import app.di.CurrentOrdersViewModule_ProvideCurrentOrdersViewFactory;

import com.zenrenix.obsavan.ui.current_orders.CurrentOrdersActivity;

public abstract class CurrentOrdersComponent {

    public static Builder builder() {
        return new Builder();
    }

    public static final class Impl implements CurrentOrdersInjector {
        public final Impl self = this;
        public final CurrentOrdersModule module;

        public Impl(CurrentOrdersModule moduleParam) {
            this.module = moduleParam;
        }

        @Override
        public void inject(CurrentOrdersActivity target) {
            injectCurrentOrdersActivity(target);
        }

        /**
         * The presenter is passed to injectCurrentOrdersPresenter, and then the view is set. Both are
         * built from this injector's module, and the same activity is returned.
         */
        public final CurrentOrdersActivity injectCurrentOrdersActivity(CurrentOrdersActivity instance) {
            // The helper class shares the simple name CurrentOrdersInjector with the interface
            // Impl implements, so it is written with its package.
            app.currentorders.CurrentOrdersInjector.injectCurrentOrdersPresenter(instance,
                    CurrentOrdersPresenterModule_ProvideCurrentOrdersPresenterFactory.provideCurrentOrdersPresenter(module));
            app.currentorders.CurrentOrdersInjector.injectCurrentOrdersView(instance,
                    CurrentOrdersViewModule_ProvideCurrentOrdersViewFactory.provideCurrentOrdersView(module));

            return instance;
        }
    }

    public static final class Builder {
        /**
         * Stays null until setModule runs or the public field is assigned directly; build() checks
         * it either way.
         */
        public CurrentOrdersModule module;

        public Builder() {
        }

        public CurrentOrdersComponent.Builder setModule(CurrentOrdersModule module) {
            this.module = checkNotNull(module);
            return this;
        }

        /**
         * Throws IllegalStateException naming CurrentOrdersModule if setModule was skipped or the
         * module was left null.
         */
        public CurrentOrdersInjector build() {
            checkBuilderRequirement(module, CurrentOrdersModule.class);
            return new Impl(module);
        }
    }
}
