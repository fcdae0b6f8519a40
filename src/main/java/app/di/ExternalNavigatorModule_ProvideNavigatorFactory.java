/*
 * Returns the OkHttpClient.Builder that HttpClientBuilderProvider.createHttpClientBuilder()
 * yields, so callers can configure a client before building it; Dagger rejects null.
 */
package app.di;

import dagger.internal.Preconditions;

import okhttp3.OkHttpClient;

public final class ExternalNavigatorModule_ProvideNavigatorFactory {
    private ExternalNavigatorModule_ProvideNavigatorFactory() {
    }

    public static OkHttpClient.Builder provideNavigator(HttpClientBuilderProvider module) {
        return Preconditions.checkNotNullFromProvides(module.createHttpClientBuilder());
    }
}
