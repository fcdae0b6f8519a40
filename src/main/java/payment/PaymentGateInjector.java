/*
 * Sets the HTTP client builder on a PaymentGateProvider from outside.
 */
package payment;

import okhttp3.OkHttpClient;

public abstract class PaymentGateInjector {
    public static void injectHttpClient(PaymentGateProvider provider, OkHttpClient.Builder builder) {
        provider.httpClient = builder;
    }
}
