package obsavan.allalin;

import wp.z_2;

public abstract class AllaLinClientInjector {

    /**
     * Overwrites any builder already set; a null argument makes getApiService return null.
     */
    public static void setHttpClient(AllaLinApiProvider allaLinApiProvider, z_2.a_2 httpClientBuilder) {
        allaLinApiProvider.httpClientBuilder = httpClientBuilder;
    }

}
