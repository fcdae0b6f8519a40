/*
 * Returns the OkHttpClient.Builder from
 * GeocodeHttpClientBuilderProvider.createHttpClientBuilder(); Dagger's checkNotNullFromProvides
 * throws NullPointerException if the module gives null.
 */
package app.di;

import dagger.internal.Preconditions;

import okhttp3.OkHttpClient;

public final class NavigatorModule_ProvideNavigatorFactory {
    private NavigatorModule_ProvideNavigatorFactory() {
    }

    public static OkHttpClient.Builder provideNavigator(GeocodeHttpClientBuilderProvider module) {
        return Preconditions.checkNotNullFromProvides(module.createHttpClientBuilder());
    }
}
