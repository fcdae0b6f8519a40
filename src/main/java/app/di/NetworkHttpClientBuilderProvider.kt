/*
 * Passes each builder request to the stored HttpClientFactory's createBuilder and returns the
 * OkHttpClient.Builder it gives back.
 */
package app.di

import network.HttpClientFactory
import okhttp3.OkHttpClient

class NetworkHttpClientBuilderProvider(
        @JvmField val creator: HttpClientFactory
) {
    fun createHttpClientBuilder() : OkHttpClient.Builder = creator.createBuilder()
}
