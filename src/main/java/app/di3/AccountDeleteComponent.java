/*
 * Wires an AccountDeleteActivity from one AccountDeleteModule: the builder collects the module,
 * build() wraps it in Impl, and injectMembers stores two factory results on the activity. The
 * state factory's result goes to the setPresenter helper and the controller factory's result goes
 * to setView. Every injection reuses the module captured when the injector was built.
 */
package app.di3;

import static dagger.internal.Preconditions.checkBuilderRequirement;
import static dagger.internal.Preconditions.checkNotNull;

import app.di.AccountDeleteControllerModule_ProvideControllerFactory;
import app.di.AccountDeleteModule;
import app.di.AccountDeleteStateModule_ProvideStateFactory;

import com.zenrenix.obsavan.ui.account_delete.AccountDeleteActivity;

public abstract class AccountDeleteComponent {

    public static Builder builder() {
        return new Builder();
    }

    public static final class Impl implements AccountDeleteActivityInjector {
        public final Impl self = this;
        public final AccountDeleteModule module;

        public Impl(AccountDeleteModule moduleParam) {
            this.module = moduleParam;
        }

        @Override
        public void injectMembers(AccountDeleteActivity accountDeleteActivity) {
            injectAccountDeleteActivity(accountDeleteActivity);
        }

        public final AccountDeleteActivity injectAccountDeleteActivity(AccountDeleteActivity instance) {
            // The helper is named with its package because this package's own
            // AccountDeleteActivityInjector, which Impl implements, would take the simple name.
            app.accountdelete.AccountDeleteActivityInjector.setPresenter(instance,
                    AccountDeleteStateModule_ProvideStateFactory.provideState(module));
            app.accountdelete.AccountDeleteActivityInjector.setView(instance,
                    AccountDeleteControllerModule_ProvideControllerFactory.provideController(module));

            return instance;
        }
    }

    public static final class Builder {
        /**
         * Public and mutable, so it can be assigned directly, but build() still rejects it if it
         * is null.
         */
        public AccountDeleteModule module;

        public Builder() {
        }

        public AccountDeleteComponent.Builder setModule(AccountDeleteModule module) {
            this.module = checkNotNull(module);
            return this;
        }

        public AccountDeleteActivityInjector build() {
            checkBuilderRequirement(module, AccountDeleteModule.class);
            return new Impl(module);
        }
    }
}
