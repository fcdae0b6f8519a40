/*
 * Static helpers that assign a supplied service to an ApiProvider, or an OkHttp client builder to
 * a YandexApiProvider, by writing their public fields directly.
 */
package geocode;

import api.ApiProvider;
import com.zenrenix.obsavan.api.yandex.YandexApiService;

import okhttp3.OkHttpClient;

public abstract class ApiProviderInjector {
    public static void injectService(ApiProvider provider, YandexApiService service) {
        provider.service = service;
    }

    public static void setClientBuilder(YandexApiProvider provider, OkHttpClient.Builder builder) {
        provider.httpClientBuilder = builder;
    }
}
