package app.network

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Names the app type on every payment gate request; requests that name it themselves keep theirs.
 */
class ApiHeaderInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (request.header(APP_TYPE_HEADER) != null) {
            return chain.proceed(request)
        }
        return chain.proceed(request.newBuilder().header(APP_TYPE_HEADER, APP_TYPE).build())
    }

    companion object {
        const val APP_TYPE_HEADER = "X-App-Type"
        const val APP_TYPE = "android"
    }
}
