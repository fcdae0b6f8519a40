/*
 * Gets an OkHttpClient.Builder from the stored PushApiConfig each time one is requested.
 */
package app.di

import app.push.PushApiConfig
import okhttp3.OkHttpClient

class HttpClientBuilderProvider(
        @JvmField val creator: PushApiConfig
) {
    fun createHttpClientBuilder() : OkHttpClient.Builder = creator.createClientBuilder()
}
