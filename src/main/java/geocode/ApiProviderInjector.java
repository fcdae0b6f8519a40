package geocode;

import okhttp3.OkHttpClient;

public abstract class ApiProviderInjector {
    /**
     * Assigns the field directly, without injectDependencies; a null builder makes
     * createApiService return null.
     */
    public static void setClientBuilder(YandexApiProvider provider, OkHttpClient.Builder builder) {
        provider.httpClientBuilder = builder;
    }
}
