/*
 * Assigns an OkHttp client builder directly to a factory's public clientBuilder field.
 */
package network;

import okhttp3.OkHttpClient;

public abstract class ApiClientInjector {

    public static void injectClientBuilder(ApiServiceFactory target, OkHttpClient.Builder builder) {
        target.clientBuilder = builder;
    }
}
