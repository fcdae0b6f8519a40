/*
 * Lazily creates a single holder under the class lock and keeps one ApiRouteInterceptor, so the
 * API factory and the HTTP client share the same instance.
 */
package network;

import app.net.ApiRouteInterceptor;

public class ServiceConfigHolder {

    public static ServiceConfigHolder instance;
    public final ApiRouteInterceptor config = new ApiRouteInterceptor();

    public static ServiceConfigHolder getInstance() {
        synchronized (ServiceConfigHolder.class) {
            if (instance == null) {
                instance = new ServiceConfigHolder();
            }
        }
        return instance;
    }

    public ApiRouteInterceptor getConfig() {
        return config;
    }

}
