/*
 * Supplies a YandexApiProvider with one value made from a GeocodeHttpClientBuilderProvider module.
 * The Builder checks and stores that module, and build() wraps it in Impl. inject passes the
 * module to the navigator factory, whose result goes to ApiProviderInjector.setClientBuilder.
 * Unlike the activity components, only one value is set per injection.
 */
package app.di3;

import static dagger.internal.Preconditions.checkBuilderRequirement;
import static dagger.internal.Preconditions.checkNotNull;

import app.di.GeocodeHttpClientBuilderProvider;
import app.di.NavigatorModule_ProvideNavigatorFactory;
import geocode.ApiProviderInjector;
import geocode.YandexApiProvider;

public abstract class GeocodeComponent {

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Implements GeocodeInjector, the interface with a single inject(YandexApiProvider) method.
     */
    public static final class Impl implements GeocodeInjector {
        public final Impl self = this;
        public final GeocodeHttpClientBuilderProvider module;

        public Impl(GeocodeHttpClientBuilderProvider moduleParam) {
            this.module = moduleParam;
        }

        @Override
        public void inject(YandexApiProvider target) {
            injectYandexApiProvider(target);
        }

        public final YandexApiProvider injectYandexApiProvider(YandexApiProvider instance) {
            ApiProviderInjector.setClientBuilder(instance,
                    NavigatorModule_ProvideNavigatorFactory.provideNavigator(module));

            return instance;
        }
    }

    public static final class Builder {
        public GeocodeHttpClientBuilderProvider module;

        public Builder() {
        }

        public GeocodeComponent.Builder setModule(GeocodeHttpClientBuilderProvider module) {
            this.module = checkNotNull(module);
            return this;
        }

        /**
         * Throws IllegalStateException naming GeocodeHttpClientBuilderProvider if setModule was
         * not called first.
         */
        public GeocodeInjector build() {
            checkBuilderRequirement(module, GeocodeHttpClientBuilderProvider.class);
            return new Impl(module);
        }
    }
}
