/*
 * Static helper that stores a builder in a provider's httpClientBuilder, replacing any earlier
 * one.
 */
package obsavan.allalin;

import okhttp3.OkHttpClient;

public abstract class AllaLinClientInjector {

    public static void setHttpClient(AllaLinApiProvider allaLinApiProvider, OkHttpClient.Builder httpClientBuilder) {
        allaLinApiProvider.httpClientBuilder = httpClientBuilder;
    }

}
