/*
 * Hands each OkHttpClient.Builder request to the YandexHttpConfig held since construction and
 * returns its result.
 */
package app.di

import geocode.YandexHttpConfig
import okhttp3.OkHttpClient

class GeocodeHttpClientBuilderProvider(
        @JvmField val creator: YandexHttpConfig
) {
    fun createHttpClientBuilder() : OkHttpClient.Builder = creator.createClientBuilder()
}
