/*
 * Returns the OkHttpClient.Builder that the stored PaymentClientConfig's createHttpClient
 * produces, calling it again on every request.
 */
package app.di

import okhttp3.OkHttpClient
import payment.PaymentClientConfig

class PaymentHttpClientBuilderProvider(
        @JvmField val creator: PaymentClientConfig
) {
    fun createHttpClientBuilder() : OkHttpClient.Builder = creator.createHttpClient()
}
