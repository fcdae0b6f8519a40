/*
 * Builds the Retrofit client for the Yandex geocoding API. The constructor has GeocodeComponent
 * inject this object, using a GeocodeHttpClientBuilderProvider made from a new YandexHttpConfig,
 * which is expected to fill httpClientBuilder. createApiService then combines that builder, a base
 * URL read from string resources and a Gson converter into a YandexApiService implementation.
 */
package geocode;

import android.content.Context;

import app.di3.GeocodeComponent;

import app.di.GeocodeHttpClientBuilderProvider;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.api.yandex.YandexApiService;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import okhttp3.OkHttpClient;

public class YandexApiProvider {
    public OkHttpClient.Builder httpClientBuilder;

    public YandexApiProvider() {
        injectDependencies();
    }

    /**
     * Returns null while no builder has been injected or set; otherwise each call builds a new
     * OkHttpClient and Retrofit instance. Retrofit rejects a base URL whose path does not end in
     * "/".
     */
    public YandexApiService createApiService() {
        if (httpClientBuilder == null) {
            return null;
        }

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getBaseUrl())
                .client(httpClientBuilder.build())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        return retrofit.create(YandexApiService.class);
    }

    public final String getBaseUrl() {
        Context context = ObsavanApplication.instance();
        return context.getString(R.string.geocode_maps_yandex_url);
    }

    public final void injectDependencies() {
        GeocodeComponent.builder()
                .setModule(new GeocodeHttpClientBuilderProvider(new YandexHttpConfig()))
                .build()
                .inject(this);
    }
}
