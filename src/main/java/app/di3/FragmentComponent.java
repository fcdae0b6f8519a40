package app.di3;

import app.di.HttpClientBuilderFactory;
import app.di.HttpClientBuilderProvider;
import network.ApiClientInjector;
import network.ApiServiceFactory;
import dagger.internal.Preconditions;

public abstract class FragmentComponent {

    public static FragmentComponent.Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        public HttpClientBuilderProvider module;

        public Builder() {}

        /**
         * Keeps the given provider for build(); calling it again replaces the earlier one.
         */
        public FragmentComponent.Builder set(HttpClientBuilderProvider module) {
            this.module = (HttpClientBuilderProvider) Preconditions.checkNotNull(module);
            return this;
        }

        /**
         * A provider must be set with set() before build() is called.
         */
        public ApiServiceFactoryInjector build() {
            Preconditions.checkBuilderRequirement(module, HttpClientBuilderProvider.class);
            return new FragmentComponentImpl(module);
        }
    }

    public static final class FragmentComponentImpl implements ApiServiceFactoryInjector {
        public final FragmentComponentImpl component = this;
        public final HttpClientBuilderProvider module;

        public FragmentComponentImpl(HttpClientBuilderProvider module) {
            this.module = module;
        }

        @Override
        public void injectMembers(ApiServiceFactory httpApiClient) {
            injectApiServiceFactory(httpApiClient);
        }

        /**
         * Every call asks the provider for a new HTTP client value; this component keeps nothing
         * between calls.
         */
        public final ApiServiceFactory injectApiServiceFactory(ApiServiceFactory instance) {
            ApiClientInjector.injectHttpClient(instance, HttpClientBuilderFactory.provide(module));
            return instance;
        }
    }
}
