/*
 * Wires an IxsaBexActivity with a presenter and a form view made from one IxsaBexModule. A Builder
 * collects the module, and build() returns an Impl that keeps it. Each injectMembers call runs the
 * presenter factory, then the form view factory, and gives both results to IxsaBexActivityBinder.
 * The same module is shared by every activity that injector handles.
 */
package app.di3;

import static dagger.internal.Preconditions.checkBuilderRequirement;
import static dagger.internal.Preconditions.checkNotNull;

import app.di.IxsaBexFormViewModule_ProvideFormViewFactory;
import app.di.IxsaBexModule;
import app.di.IxsaBexPresenterModule_ProvidePresenterFactory;
import app.ixsabex.IxsaBexActivityBinder;

import com.zenrenix.obsavan.ui.funds_filling.IxsaBexActivity;

public abstract class IxsaBexComponent {

    public static Builder builder() {
        return new Builder();
    }

    public static final class Impl implements IxsaBexActivityMembersInjector {
        public final Impl self = this;
        public final IxsaBexModule module;

        public Impl(IxsaBexModule moduleParam) {
            this.module = moduleParam;
        }

        @Override
        public void injectMembers(IxsaBexActivity ixsaBexActivity) {
            injectIxsaBexActivity(ixsaBexActivity);
        }

        public final IxsaBexActivity injectIxsaBexActivity(IxsaBexActivity instance) {
            IxsaBexActivityBinder.setPresenter(
                    instance, IxsaBexPresenterModule_ProvidePresenterFactory.providePresenter(module));
            IxsaBexActivityBinder.setView(
                    instance, IxsaBexFormViewModule_ProvideFormViewFactory.provideFormView(module));

            return instance;
        }
    }

    public static final class Builder {
        public IxsaBexModule module;

        public Builder() {
        }

        /**
         * Replaces any module set earlier; null throws NullPointerException, and the builder is
         * returned for chaining.
         */
        public IxsaBexComponent.Builder setModule(IxsaBexModule module) {
            this.module = checkNotNull(module);
            return this;
        }

        /**
         * Without a module this throws IllegalStateException instead of returning an Impl with no
         * module.
         */
        public IxsaBexActivityMembersInjector build() {
            checkBuilderRequirement(module, IxsaBexModule.class);
            return new Impl(module);
        }
    }
}
