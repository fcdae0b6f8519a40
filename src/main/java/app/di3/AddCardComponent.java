/*
 * Wires an AddCardActivity with a controller and a view built from one AddCardModule. The Builder
 * checks and stores the module, build() passes it into a new Impl, and injectMembers forwards to
 * injectAddCardActivity, which gives the controller factory's result to injectPresenter and the
 * view factory's result to injectView.
 */
package app.di3;

import static dagger.internal.Preconditions.checkBuilderRequirement;
import static dagger.internal.Preconditions.checkNotNull;

import app.di.AddCardControllerModule_ProvideControllerFactory;
import app.di.AddCardModule;
import app.di.AddCardViewModule_ProvideViewFactory;

import com.zenrenix.obsavan.ui.add_card.AddCardActivity;

public abstract class AddCardComponent {

    public static Builder builder() {
        return new Builder();
    }

    public static final class Impl implements AddCardActivityInjector {
        public final Impl self = this;
        public final AddCardModule module;

        public Impl(AddCardModule moduleParam) {
            this.module = moduleParam;
        }

        @Override
        public void injectMembers(AddCardActivity addCardActivity) {
            injectAddCardActivity(addCardActivity);
        }

        public final AddCardActivity injectAddCardActivity(AddCardActivity instance) {
            // Fully qualified because the simple name AddCardActivityInjector in this package
            // means the interface that Impl implements.
            app.addcard.AddCardActivityInjector.injectPresenter(instance, AddCardControllerModule_ProvideControllerFactory.provideController(module));
            app.addcard.AddCardActivityInjector.injectView(instance, AddCardViewModule_ProvideViewFactory.provideView(module));

            return instance;
        }
    }

    public static final class Builder {
        public AddCardModule module;

        public Builder() {
        }

        public AddCardComponent.Builder setModule(AddCardModule module) {
            this.module = checkNotNull(module);
            return this;
        }

        /**
         * Each call returns a separate Impl around the same module; without setModule it throws
         * IllegalStateException.
         */
        public AddCardActivityInjector build() {
            checkBuilderRequirement(module, AddCardModule.class);
            return new Impl(module);
        }
    }
}
