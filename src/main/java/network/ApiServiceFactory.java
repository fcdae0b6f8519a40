/*
 * Builds Retrofit clients for ObsavanApiService on top of an injected OkHttp builder and the
 * shared ApiRouteInterceptor, whose buildBaseUrl supplies the base URL. The constructor runs
 * injectDependencies, and both create methods return null while clientBuilder is still null.
 */
package network;

import app.di3.FragmentComponent;
import app.di.NetworkHttpClientBuilderProvider;
import app.net.ApiRouteInterceptor;

import com.google.gson.GsonBuilder;
import com.zenrenix.obsavan.api.zenrenix.ObsavanApiService;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import okhttp3.OkHttpClient;

public class ApiServiceFactory {

    public OkHttpClient.Builder clientBuilder;
    public final ApiRouteInterceptor config = ServiceConfigHolder.getInstance().getConfig();

    public ApiServiceFactory() {
        injectDependencies();
    }

    /**
     * Same as createService, except that Gson writes null fields as JSON null instead of omitting
     * them.
     */
    public ObsavanApiService createServiceSerializingNulls() {
        ObsavanApiService service = null;

        if (clientBuilder != null) {
            // Each call builds a new OkHttpClient from the shared builder and reads the base URL
            // at that moment.
            service = new Retrofit.Builder()
                    .client(clientBuilder.build())
                    .addConverterFactory(GsonConverterFactory.create(new GsonBuilder()
                            .serializeNulls()
                            .create()))
                    .baseUrl(config.buildBaseUrl())
                    .build()
                    .create(ObsavanApiService.class);
        }

        return service;
    }

    public ObsavanApiService createService() {
        ObsavanApiService service = null;

        if (clientBuilder != null) {
            service = new Retrofit.Builder()
                    .client(clientBuilder.build())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(config.buildBaseUrl())
                    .build()
                    .create(ObsavanApiService.class);
        }

        return service;
    }

    public final void injectDependencies() {
        // Passes a provider that wraps a new HttpClientFactory to the component, which injects
        // into this factory's fields.
        FragmentComponent.builder()
                .set(new NetworkHttpClientBuilderProvider(new HttpClientFactory()))
                .build().injectMembers(this);
    }
}
