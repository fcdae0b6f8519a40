/*
 * Builds an injector for AgreementActivity from an AgreementModule. The Builder stores the module,
 * and build() checks it was set through Dagger's Preconditions, then returns
 * AgreementComponentImpl. On injectMembers, that implementation asks AgreementPresenterModule and
 * AgreementDependencyModule for a presenter and a view and writes both into the activity.
 */
package app.di3;

import app.di.AgreementDependencyModule;
import app.di.AgreementModule;
import app.di.AgreementPresenterModule;
import com.zenrenix.obsavan.ui.agreement.AgreementActivity;
import dagger.internal.Preconditions;

public abstract class AgreementComponent {

    public static AgreementComponent.Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        public AgreementModule module;

        public Builder() {}

        public AgreementComponent.Builder setModule(AgreementModule module) {
            // A null module fails here, at set time, rather than later in build.
            this.module = Preconditions.checkNotNull(module);
            return this;
        }

        public AgreementActivityInjector build() {
            // Throws IllegalStateException if setModule was never called, so no implementation
            // exists without a module.
            Preconditions.checkBuilderRequirement(module, AgreementModule.class);
            return new AgreementComponentImpl(module);
        }
    }

    public static final class AgreementComponentImpl implements AgreementActivityInjector {
        public final AgreementComponentImpl component = this;
        public final AgreementModule module;

        public AgreementComponentImpl(AgreementModule module) {
            this.module = module;
        }

        @Override
        public void injectMembers(AgreementActivity agreementActivity) {
            injectAgreementActivity(agreementActivity);
        }

        /**
         * The modules are asked on every call, so each injected activity gets whatever provide
         * returns at that moment; the presenter is written before the view.
         */
        public final AgreementActivity injectAgreementActivity(AgreementActivity activity) {
            agreement.AgreementActivityInjector.injectPresenter(activity, AgreementPresenterModule.provide(module));
            agreement.AgreementActivityInjector.injectView(activity, AgreementDependencyModule.provide(module));
            return activity;
        }
    }

}
