/*
 * Declares one inject method for a YandexApiProvider, implemented by GeocodeComponent.Impl.
 */
package app.di3;

import geocode.YandexApiProvider;

public interface GeocodeInjector {

    void inject(YandexApiProvider target);
}
