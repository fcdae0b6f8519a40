package geocode;

import wp.z_2;

public abstract class ApiProviderInjector {
    /**
     * Assigns the field directly, without injectDependencies; a null builder makes
     * createApiService return null.
     */
    public static void setClientBuilder(YandexApiProvider provider, z_2.a_2 builder) {
        provider.httpClientBuilder = builder;
    }
}
