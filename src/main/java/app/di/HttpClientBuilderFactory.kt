/*
 * Hands out OkHttp client builders by passing each request to the wrapped creator.
 */
package app.di

import obsavan.allalin.AllaLinHttpClientFactory
import okhttp3.OkHttpClient

class HttpClientBuilderFactory(
        @JvmField val creator: AllaLinHttpClientFactory
) {
    fun createHttpClientBuilder() : OkHttpClient.Builder = creator.createClientBuilder()
}
