/*
 * Assigns the API service directly to the public apiService field of an AllaLinClient.
 */
package app.allalin;

import com.zenrenix.obsavan.api.double_gis.AllaLinApiService;

public abstract class AllaLinClientInjector {
    public static void injectApiService(AllaLinClient client, AllaLinApiService service) {
        client.apiService = service;
    }
}
