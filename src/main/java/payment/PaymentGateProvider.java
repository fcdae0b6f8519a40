/*
 * Builds the Retrofit service for the payment gateway. The constructor calls inject, which passes
 * this provider to HttpClientComponent with a module made from PaymentClientConfig.
 * createPaymentGateService then builds an OkHttp client from httpClient and a Retrofit instance on
 * the configured base URL.
 */
package payment;

import app.di.PaymentHttpClientBuilderProvider;
import app.di3.HttpClientComponent;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.api.payment.PaymentGateService;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import okhttp3.OkHttpClient;

public class PaymentGateProvider {
    public OkHttpClient.Builder httpClient;

    public PaymentGateProvider() {
        inject();
    }

    public PaymentGateService createPaymentGateService() {
        // Returns null instead of throwing when no builder was injected, so callers must check the
        // result.
        if (httpClient == null) {
            return null;
        }
        Retrofit retrofit = new Retrofit.Builder()
                .client(httpClient.build())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(buildBaseUrl())
                .build();

        return retrofit.create(PaymentGateService.class);
    }

    public final String buildBaseUrl() {
        // With payment_server "S" and version "2" this gives "S/api/2/"; Retrofit requires the
        // trailing slash on a base URL.
        return String.format("%1$s/api/%2$s/",
                ObsavanApplication.instance().getString(R.string.payment_server),
                ObsavanApplication.instance().getString(R.string.payment_server_api_version));
    }

    // Fills httpClient with a builder configured for the payment API
    public final void inject() {
        HttpClientComponent.builder()
                .setModule(new PaymentHttpClientBuilderProvider(new PaymentClientConfig()))
                .build()
                .inject(this);
    }
}
