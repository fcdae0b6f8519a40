package tmgeoservice;

import com.zenrenix.obsavan.api.tmgeoservice.TMGeoserviceApiService;

/** Client of the TM geoservice; app.di3.AppComponent fills its service. */
public class GeoserviceClient {
    public TMGeoserviceApiService apiService;
}
