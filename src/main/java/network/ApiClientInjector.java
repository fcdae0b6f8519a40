package network;

import http.HttpClient2;

public abstract class ApiClientInjector {

    public static void injectClientBuilder(ApiServiceFactory target, HttpClient2.Builder builder) {
        target.clientBuilder = builder;
    }
}
