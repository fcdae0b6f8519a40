/*
 * Wires a PrivacyPolicyActivity with a presenter and a view, both built from one
 * PrivacyPolicyModule. builder() starts a Builder, setModule stores a non-null module, and build()
 * returns it inside an Impl typed as PrivacyPolicyActivityInjector. On each injectMembers call,
 * Impl passes the module to the presenter and view factories and gives the results to
 * PrivacyPolicyBinder.
 */
package app.di3;

import static dagger.internal.Preconditions.checkBuilderRequirement;
import static dagger.internal.Preconditions.checkNotNull;

import app.di.PrivacyPolicyModule;
import app.di.PrivacyPolicyPresenterModule_ProvidePrivacyPolicyPresenterFactory;
import app.di.PrivacyPolicyViewModule_ProvideViewFactory;
import privacy.PrivacyPolicyBinder;

import com.zenrenix.obsavan.ui.privacy_policy.PrivacyPolicyActivity;

public abstract class PrivacyPolicyComponent {

    public static Builder builder() {
        return new Builder();
    }

    public static final class Impl implements PrivacyPolicyActivityInjector {
        public final Impl self = this;
        public final PrivacyPolicyModule module;

        public Impl(PrivacyPolicyModule moduleParam) {
            this.module = moduleParam;
        }

        @Override
        public void injectMembers(PrivacyPolicyActivity privacyPolicyActivity) {
            injectPrivacyPolicyActivity(privacyPolicyActivity);
        }

        /**
         * The presenter is set before the view, and the given activity is returned for chaining.
         */
        public final PrivacyPolicyActivity injectPrivacyPolicyActivity(PrivacyPolicyActivity instance) {
            PrivacyPolicyBinder.setPresenter(instance,
                    PrivacyPolicyPresenterModule_ProvidePrivacyPolicyPresenterFactory.providePrivacyPolicyPresenter(module));
            PrivacyPolicyBinder.setView(instance,
                    PrivacyPolicyViewModule_ProvideViewFactory.provideView(module));

            return instance;
        }
    }

    public static final class Builder {
        public PrivacyPolicyModule module;

        public Builder() {
        }

        public PrivacyPolicyComponent.Builder setModule(PrivacyPolicyModule module) {
            this.module = checkNotNull(module);
            return this;
        }

        /**
         * Throws IllegalStateException naming PrivacyPolicyModule if the module is still null.
         */
        public PrivacyPolicyActivityInjector build() {
            checkBuilderRequirement(module, PrivacyPolicyModule.class);
            return new Impl(module);
        }
    }
}
