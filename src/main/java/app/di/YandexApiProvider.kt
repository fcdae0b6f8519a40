/*
 * Returns the YandexApiService given at construction, the same instance on every call.
 */
package app.di

import com.zenrenix.obsavan.api.yandex.YandexApiService

class YandexApiProvider(@JvmField val service: YandexApiService) {
    fun provideYandexApiService() : YandexApiService = service
}
