/*
 * Declares one inject method taking a GeocoderServiceHolder and returning nothing.
 */
package app.di3;

import geocoder.GeocoderServiceHolder;

public interface ExternalActivityInjector {

    void inject(GeocoderServiceHolder target);
}
