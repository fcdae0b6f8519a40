package app.net

import app.push.PushApiConfig
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the push server's request algorithm header, named and valued by PushApiConfig.
 */
class HeadersInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder()
            .header(PushApiConfig.requestAlgHeader, PushApiConfig.requestAlgHeaderValue)
            .build()
        return chain.proceed(request)
    }
}
