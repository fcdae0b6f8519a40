package tmgeoservice;

import com.zenrenix.obsavan.api.tmgeoservice.TMGeoserviceApiService;

/** Sets the GeoserviceClient fields that app.di3.AppComponent injects. */
public abstract class GeoserviceClientInjector {
    public static void injectApiService(GeoserviceClient target, TMGeoserviceApiService value) {
        target.apiService = value;
    }
}
