/*
 * Static setters that put the two API services into the client's fields. Both take the same
 * service type, so the setter that is called decides which field receives the service.
 */
package taxophoneapi;

import api.client.ObsavanApiClient;
import com.zenrenix.obsavan.api.zenrenix.ObsavanApiService;

/** Sets the ObsavanApiClient fields that app.di3.AppComponent injects. */
public abstract class ObsavanApiClientInjector {
    public static void injectApiService(ObsavanApiClient target, ObsavanApiService value) {
        target.apiService = value;
    }

    public static void injectSecondaryApiService(ObsavanApiClient target, ObsavanApiService value) {
        target.secondaryApiService = value;
    }
}
