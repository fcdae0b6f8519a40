/*
 * Creates the Retrofit service for the push API. The constructor fills the builder field through
 * the injection component, which is configured with a PushApiConfig. createService then combines
 * that builder with a base URL built from string resources.
 */
package app.push;

import app.di.HttpClientBuilderProvider;
import app.di3.PushApiComponent;

import android.content.Context;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.api.push.PushApiService;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import okhttp3.OkHttpClient;

public class PushApiProvider {

    public OkHttpClient.Builder builder;

    public PushApiProvider() {
        inject();
    }

    public PushApiService createService() {
        // Returns null when no builder was injected or bound; each call builds a new OkHttp client
        // and a new service.
        if (builder != null) {
            return new Retrofit.Builder()
                    .client(builder.build())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(buildBaseUrl())
                    .build()
                    .create(PushApiService.class);
        } else {
            return null;
        }
    }

    public final String buildBaseUrl() {
        Context context = ObsavanApplication.instance();
        String address = context.getString(R.string.push_address);
        String port = context.getString(R.string.push_port);
        String version = context.getString(R.string.push_api_version);

        // Yields address:port/api/version/; for example, resources A, 8080 and v1 give
        // A:8080/api/v1/, and the trailing slash is required by Retrofit's baseUrl.
        return String.format("%1$s:%2$s/api/%3$s/", address, port, version);
    }

    public final void inject() {
        PushApiComponent.builder()
                .setModule(new HttpClientBuilderProvider(new PushApiConfig()))
                .build()
                .injectMembers(this);
    }

}
