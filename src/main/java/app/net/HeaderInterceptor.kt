/*
 * Puts the app's user-agent string on every request that passes this OkHttp interceptor, under the
 * header name the API params helper gives. header() replaces any value already set under that
 * name.
 */
package app.net

import android.os.Build
import com.zenrenix.obsavan.ObsavanApplication
import com.zenrenix.obsavan.api.zenrenix.helpers.ObsavanApiParamsKeeper
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Подписывает запросы к основному серверу строкой User-Agent приложения.
 */
class HeaderInterceptor : Interceptor {
    /**
     * Built on first use and reused after that. A missing version name becomes an empty string.
     */
    val userAgent: String by lazy {
        val context = ObsavanApplication.getAppContext()
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        ObsavanApiParamsKeeper.buildUserAgent(version, Build.BRAND, Build.MODEL, Build.VERSION.RELEASE,
            context.resources.displayMetrics.density)
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder()
            .header(ObsavanApiParamsKeeper.getUserAgentHeader(), userAgent)
            .build()
        return chain.proceed(request)
    }
}
