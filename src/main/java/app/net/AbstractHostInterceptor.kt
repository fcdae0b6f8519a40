/*
 * Supplies OkHttp interceptor subclasses with a host and port taken from the geocoding manager's
 * search-city string when it contains a host:port pair. Otherwise they come from the
 * service_address and service_port resources. Both getters re-read the string on every call, so a
 * changed search city takes effect on the next request.
 */
package app.net

import app.geocoding.GeocodingManager
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.ObsavanApplication
import okhttp3.Interceptor

/**
 * Базовый перехватчик, берущий хост и порт кастомного сервера из строки вида «хост:порт».
 */
abstract class AbstractHostInterceptor : Interceptor {
    var customServer: Boolean = false

    /**
     * Group 1 takes the run of non-colon characters and group 2 the digits after the colon.
     * Because find matches anywhere, "host:8443" yields "host" and "8443".
     */
    val hostPortRegex: Regex by lazy {
        Regex("([^:]+):(\\d+)")
    }

    /**
     * A null or empty search city, or one with no host:port match, falls back to the
     * service_address resource.
     */
    fun getCustomHost(): String {
        val city = GeocodingManager.getInstance().getSearchCity()
        return if (!city.isNullOrEmpty()) {
            val matchResult: MatchResult? = hostPortRegex.find(city)
            matchResult?.groupValues?.get(1)
                ?: ObsavanApplication.requireApplication().getString(R.string.service_address)
        } else {
            ObsavanApplication.requireApplication().getString(R.string.service_address)
        }
    }

    fun getCustomPort(): Int {
        val city = GeocodingManager.getInstance().getSearchCity()
        return if (!city.isNullOrEmpty()) {
            val matchResult: MatchResult? = hostPortRegex.find(city)
            // Digits beyond Int range make toInt throw here. A non-numeric service_port resource
            // makes the fallback throw as well, and neither case is caught.
            matchResult?.groupValues?.get(2)?.toInt()
                ?: ObsavanApplication.requireApplication().getString(R.string.service_port).toInt()
        } else {
            ObsavanApplication.requireApplication().getString(R.string.service_port).toInt()
        }
    }
}
