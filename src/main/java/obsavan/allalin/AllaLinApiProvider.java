/*
 * Builds a Retrofit client for AllaLinApiService. Its base URL comes from a string resource and
 * its HTTP settings come from an injected OkHttpClient.Builder. The constructor runs injection
 * through DoubleGisComponent with a module wrapping AllaLinHttpClientFactory, and getApiService
 * then depends on that field.
 */
package obsavan.allalin;

import app.di3.DoubleGisComponent;
import app.di.HttpClientBuilderFactory;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.api.double_gis.AllaLinApiService;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import okhttp3.OkHttpClient;

public class AllaLinApiProvider {

    public OkHttpClient.Builder httpClientBuilder;

    public AllaLinApiProvider() {
        injectDependencies();
    }

    public AllaLinApiService getApiService() {
        // Returns null when injection left the builder unset; otherwise each call builds a new
        // client, Retrofit instance and service.
        if (httpClientBuilder != null) {
            return (new Retrofit.Builder())
                    .baseUrl(getBaseUrl())
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(httpClientBuilder.build())
                    .build()
                    .create(AllaLinApiService.class);
        } else {
            return null;
        }
    }

    public final String getBaseUrl() {
        return ObsavanApplication.instance().getString(R.string.geocode_2gis_url);
    }

    public final void injectDependencies() {
        DoubleGisComponent
                .builder().setModule(new HttpClientBuilderFactory(new AllaLinHttpClientFactory())).build()
                .inject(this);
    }

}
