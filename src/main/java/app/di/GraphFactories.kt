/*
 * Each create() captures its module and returns a Factory lambda that calls the module's provide
 * method. Nothing is fetched when the factory is created, and nothing is cached here.
 */
package app.di

import com.zenrenix.obsavan.api.double_gis.AllaLinApiService
import com.zenrenix.obsavan.api.push.PushApiService
import com.zenrenix.obsavan.api.tmgeoservice.TMGeoserviceApiService
import com.zenrenix.obsavan.api.yandex.YandexApiService
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider
import dagger.internal.Factory

// Factories that app.di3.AppComponent wraps in DoubleCheck: each reads its module on get().

object AllaLinApiFactory {
    @JvmStatic
    fun create(module: AllaLinApiProvider): Factory<AllaLinApiService> = Factory { module.provideAllaLinApiService() }
}

object ApplicationProviderFactory {
    @JvmStatic
    fun create(module: ApplicationProviderHolder): Factory<ApplicationProvider> = Factory { module.provideApplicationProvider() }
}

object GeoserviceApiFactory {
    /**
     * TmGeoserviceApiServiceHolder returns the instance it was built with, so every get() of this
     * factory yields that same service.
     */
    @JvmStatic
    fun create(module: TmGeoserviceApiServiceHolder): Factory<TMGeoserviceApiService> = Factory { module.provideTMGeoserviceApiService() }
}

object PushApiFactory {
    @JvmStatic
    fun create(module: PushApiProvider): Factory<PushApiService> = Factory { module.providePushApiService() }
}

object YandexApiFactory {
    @JvmStatic
    fun create(module: YandexApiProvider): Factory<YandexApiService> = Factory { module.provideYandexApiService() }
}
