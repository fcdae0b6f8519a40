package app.net

import app.auth2.AuthStorage
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Callers name the client in X-Auth by its stored phone; once signed in, the token that the
 * server gave out is sent in its place.
 */
class AuthInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val token = AuthStorage.getAuthToken()
        if (request.header(AUTH_HEADER) == null || token.isNullOrEmpty()) {
            return chain.proceed(request)
        }
        return chain.proceed(request.newBuilder().header(AUTH_HEADER, token).build())
    }

    companion object {
        const val AUTH_HEADER = "X-Auth"
    }
}
