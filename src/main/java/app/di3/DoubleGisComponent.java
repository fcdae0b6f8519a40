/*
 * Supplies an AllaLinApiProvider with its HTTP client builder. setModule stores the factory, and
 * build checks that it was set and wraps it in an Impl. inject then writes the factory's builder
 * into the target's field.
 */
package app.di3;

import static dagger.internal.Preconditions.checkBuilderRequirement;
import static dagger.internal.Preconditions.checkNotNull;

import app.di.HttpClientBuilderFactory;
import obsavan.allalin.AllaLinApiProvider;

/**
 * Holds the builder and injector that give the 2GIS provider its HTTP client builder.
 */
public abstract class DoubleGisComponent {

    public static Builder builder() {
        return new Builder();
    }

    public static final class Impl implements AllaLinInjector {
        public final HttpClientBuilderFactory module;

        public Impl(HttpClientBuilderFactory moduleParam) {
            this.module = moduleParam;
        }

        @Override
        public void inject(AllaLinApiProvider target) {
            // The factory's result is assigned without a null check, so a null value would reach
            // the provider's field.
            target.httpClientBuilder = module.createHttpClientBuilder();
        }
    }

    public static final class Builder {
        public HttpClientBuilderFactory module;

        public DoubleGisComponent.Builder setModule(HttpClientBuilderFactory module) {
            this.module = checkNotNull(module);
            return this;
        }

        /**
         * Fails with an IllegalStateException if setModule was not called first.
         */
        public AllaLinInjector build() {
            checkBuilderRequirement(module, HttpClientBuilderFactory.class);
            return new Impl(module);
        }
    }
}
