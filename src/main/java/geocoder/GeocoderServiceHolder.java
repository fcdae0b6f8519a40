package geocoder;

import geoclient.GeocoderClient;

/** Holds the geocoder service client; an app.di3.ExternalActivityInjector fills it. */
public class GeocoderServiceHolder {

    public GeocoderClient geocoderClient;
}
