/*
 * Hands a PaymentGateProvider its HTTP client builder. setModule keeps a non-null
 * PaymentHttpClientBuilderProvider, and build requires it and returns an Injector. inject passes
 * the result of createHttpClientBuilder to PaymentGateInjector.
 */
package app.di3;

import static dagger.internal.Preconditions.checkBuilderRequirement;
import static dagger.internal.Preconditions.checkNotNull;

import app.di.PaymentHttpClientBuilderProvider;
import payment.PaymentGateInjector;
import payment.PaymentGateProvider;

/**
 * Holds the builder and injector that give the payment gate's provider its HTTP client builder.
 */
public abstract class HttpClientComponent {

    public static Builder builder() {
        return new Builder();
    }

    /**
     * This is the type that build() returns, so callers see only inject and not the Impl's module
     * field.
     */
    public interface Injector {
        void inject(PaymentGateProvider target);
    }

    public static final class Impl implements Injector {
        public final PaymentHttpClientBuilderProvider module;

        public Impl(PaymentHttpClientBuilderProvider moduleParam) {
            this.module = moduleParam;
        }

        @Override
        public void inject(PaymentGateProvider target) {
            // The builder is handed on without a null check, so whatever the module returns,
            // including null, reaches the target.
            PaymentGateInjector.injectHttpClient(target, module.createHttpClientBuilder());
        }
    }

    public static final class Builder {
        public PaymentHttpClientBuilderProvider module;

        public HttpClientComponent.Builder setModule(PaymentHttpClientBuilderProvider module) {
            this.module = checkNotNull(module);
            return this;
        }

        /**
         * Throws IllegalStateException when setModule was skipped. Every call creates a new Impl
         * over the same module.
         */
        public Injector build() {
            checkBuilderRequirement(module, PaymentHttpClientBuilderProvider.class);
            return new Impl(module);
        }
    }
}
