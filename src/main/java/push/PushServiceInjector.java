/*
 * Assigns the push API service straight into a registry's field, bypassing component injection.
 */
package push;

import com.zenrenix.obsavan.api.push.PushApiService;

public abstract class PushServiceInjector {

    public static void injectService(PushRegistry registry, PushApiService service) {
        registry.pushApiService = service;
    }

}
