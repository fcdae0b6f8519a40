/*
 * Builds an injector for ApiServiceFactory from a NetworkHttpClientBuilderProvider. The Builder
 * takes the provider through set, and build() requires it, then returns FragmentComponentImpl. On
 * injectMembers, FragmentComponentImpl hands the provider's HTTP client builder to the factory
 * through ApiClientInjector.
 */
package app.di3;

import app.di.NetworkHttpClientBuilderProvider;
import network.ApiClientInjector;
import network.ApiServiceFactory;
import dagger.internal.Preconditions;

public abstract class FragmentComponent {

    public static FragmentComponent.Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        public NetworkHttpClientBuilderProvider module;

        public Builder() {}

        public FragmentComponent.Builder set(NetworkHttpClientBuilderProvider module) {
            // A null provider fails here rather than at build time.
            this.module = Preconditions.checkNotNull(module);
            return this;
        }

        public ApiServiceFactoryInjector build() {
            // Throws IllegalStateException if set was never called.
            Preconditions.checkBuilderRequirement(module, NetworkHttpClientBuilderProvider.class);
            return new FragmentComponentImpl(module);
        }
    }

    public static final class FragmentComponentImpl implements ApiServiceFactoryInjector {
        public final FragmentComponentImpl component = this;
        public final NetworkHttpClientBuilderProvider module;

        public FragmentComponentImpl(NetworkHttpClientBuilderProvider module) {
            this.module = module;
        }

        @Override
        public void injectMembers(ApiServiceFactory apiServiceFactory) {
            injectApiServiceFactory(apiServiceFactory);
        }

        public final ApiServiceFactory injectApiServiceFactory(ApiServiceFactory instance) {
            // createHttpClientBuilder runs on every injection, so two factories injected by one
            // component each get the result of a separate call.
            ApiClientInjector.injectClientBuilder(instance, module.createHttpClientBuilder());
            return instance;
        }
    }
}
