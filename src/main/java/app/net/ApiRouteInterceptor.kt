/*
 * Rewrites the host and port of each outgoing request, then hands it down the chain. The first
 * matching route wins: search-city host:port for custom-server mode or address-lookup calls, then
 * the demo or client server when isDemoServer holds, then a search-city split for the same address
 * paths. Any other request passes unchanged. Routing reads string resources and VtmCityManager
 * loading state on every call, so nothing is cached except apiPaths. The class also keeps a
 * boolean flag with a setter and getter, and builds a base URL string.
 */
package app.net

import android.net.Uri
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.ObsavanApplication
import com.zenrenix.obsavan.api.zenrenix.helpers.ObsavanApiParamsKeeper
import app.geocoding.GeocodingManager
import app.vtm.selection.VtmCityManager
import logging.ErrorLogger
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Перенаправляет запросы на демо-, клиентский или кастомный сервер.
 */
class ApiRouteInterceptor : AbstractHostInterceptor() {
    /**
     * Holds the two address-request names used by isApiPath. Being lazy, the keeper is read once
     * on first use and the list is fixed afterwards.
     */
    val apiPaths: List<String> by lazy {
        listOf(
            ObsavanApiParamsKeeper.getAddressesInRadiusRequest(),
            ObsavanApiParamsKeeper.getAddressesLikeRequest()
        )
    }

    /**
     * Computed on every access, so changes to the online state are reflected in isDemoServer.
     */
    private val demoCheck: Boolean get() = run {
        val context = ObsavanApplication.context
        val clientServiceAddress = context.getString(R.string.client_service_address)
        val serviceAddress = context.getString(R.string.service_address)
        // For example, client "a" and service "b" give true. An empty client address gives false
        // unless loading is enabled.
        VtmCityManager.getInstance().isLoadingEnabled() || (clientServiceAddress != serviceAddress && clientServiceAddress.isNotEmpty())
    }

    private val demoServerAddress: String
        get() {
            val context = ObsavanApplication.context
            // An empty demo_server_address falls back to service_address.
            return context.getString(R.string.demo_server_address).takeIf { it.isNotEmpty() }
                ?: context.getString(R.string.service_address)
        }

    private fun resolveHost(): String {
        return when {
            // When loading is disabled, isDemoServer can only be true because
            // client_service_address is non-empty and differs from service_address, so that
            // address is used.
            isDemoServer() -> when {
                VtmCityManager.getInstance().isLoadingEnabled() -> demoServerAddress
                else -> ObsavanApplication.context.getString(R.string.client_service_address)
            }
            else -> ObsavanApplication.context.getString(R.string.service_address)
        }
    }

    /**
     * Mirrors resolveHost's branches. No parse error is caught, so a non-numeric port resource
     * throws out of intercept.
     */
    private fun resolvePort(): Int {
        return when {
            isDemoServer() -> when {
                VtmCityManager.getInstance().isLoadingEnabled() -> {
                    val demoServerPort = ObsavanApplication.context
                        .getString(R.string.demo_server_port)
                    when {
                        demoServerPort.isNotEmpty() -> demoServerPort.trim().toInt()
                        else -> {
                            val servicePort = ObsavanApplication.context
                                .getString(R.string.service_port)
                            servicePort.trim().toInt()
                        }
                    }
                }
                else -> {
                    val clientServicePort = ObsavanApplication.context
                        .getString(R.string.client_service_port)
                    clientServicePort.trim().toInt()
                }
            }
            else -> {
                val servicePort = ObsavanApplication.context.getString(R.string.service_port)
                servicePort.trim().toInt()
            }
        }
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val originalTag = request.tag()
        // Тег, совпадающий с самим запросом, не переносится в новый запрос
        val safeTag = if (originalTag != request) originalTag else null
        // Branch order matters: custom-server mode and geocoder address calls take precedence over
        // demo routing.
        val updatedRequest = when {
            customServer || isApiPathRequest(chain) -> {
                val updatedUrl = request.url
                    .newBuilder()
                    .host(getCustomHost())
                    .port(getCustomPort())
                    .build()
                request.newBuilder()
                    .url(updatedUrl)
                    .tag(safeTag)
                    .build()
            }
            isDemoServer() -> {
                val updatedUrl = request.url
                    .newBuilder()
                    .host(resolveHost())
                    .port(resolvePort())
                    .build()
                request.newBuilder()
                    .url(updatedUrl)
                    .tag(safeTag)
                    .build()
            }
            // Checks the last segment from OkHttp's own path segments rather than the Uri parsing
            // used by isApiPathRequest, and routes through the colon split below.
            isApiPath(request.url.pathSegments.lastElement()) -> {
                val updatedUrl = request.url
                    .newBuilder()
                    .host(resolveCustomHost())
                    .port(resolveCustomPort())
                    .build()
                request.newBuilder()
                    .url(updatedUrl)
                    .tag(safeTag)
                    .build()
            }
            else -> request
        }
        return chain.proceed(updatedRequest)
    }

    /**
     * Requires a non-null search city, because !! throws otherwise. "h:8080" gives "h", "a:b:c"
     * gives "a", and a string without a colon defers to resolveHost.
     */
    fun resolveCustomHost(): String {
        val city = GeocodingManager.getInstance().getSearchCity()!!
        val segments = city.split(":")
        return when {
            segments.size == 1 -> resolveHost()
            else -> segments[0].trim()
        }
    }

    /**
     * "h:8080" gives 8080 and "h:" gives 443. A string without a colon defers to resolvePort.
     */
    fun resolveCustomPort(): Int {
        val city = GeocodingManager.getInstance().getSearchCity()!!
        val segments = city.split(":")
        return when {
            segments.size == 1 -> resolvePort()
            segments[1].trim().isNotEmpty() -> segments[1].trim().toInt()
            else -> 443
        }
    }

    /**
     * Returns "" for a null or empty list, so callers never index an empty list. As a member
     * extension it is visible only inside this class.
     */
    fun List<String>?.lastElement(): String {
        return when {
            this == null || isEmpty() -> ""
            else -> this[this.size - 1]
        }
    }

    fun buildBaseUrl(): String {
        val apiVersion = ObsavanApplication.context.getString(R.string.api_version)
        val host = when {
            VtmCityManager.getInstance().isLoadingEnabled() -> demoServerAddress
            else -> ObsavanApplication.context.getString(R.string.service_address)
        }
        return "https://%1\$s:%2\$s/taxi_caller_api/%3\$s/".format(
            host,
            ObsavanApplication.context.getString(R.string.service_port),
            apiVersion
        )
    }

    /**
     * Evaluates the demoCheck getter again on every call.
     */
    fun isDemoServer(): Boolean = demoCheck

    /**
     * Set while the app works from its cached server data; the loaders then skip their fetches.
     */
    private var flag: Boolean = false

    /**
     * A null argument clears the flag, the same as false.
     */
    fun setFlag(flag: Boolean?) {
        this.flag = flag == true
    }

    fun isFlagSet(): Boolean = flag

    /**
     * Needs a non-empty last segment, an available geocoder and one of the two address request
     * names. Parse failures count as no match.
     */
    fun isApiPathRequest(chain: Interceptor.Chain): Boolean {
        val lastPathSegment = getLastPathSegment(chain)
        return !lastPathSegment.isNullOrEmpty() &&
            GeocodingManager.getInstance().canUseGeocoder() &&
            (lastPathSegment == ObsavanApiParamsKeeper.getAddressesInRadiusRequest() ||
                lastPathSegment == ObsavanApiParamsKeeper.getAddressesLikeRequest())
    }

    /**
     * Any Throwable from parsing is logged and mapped to null.
     */
    fun getLastPathSegment(chain: Interceptor.Chain): String? {
        return try {
            val segments = Uri.parse(chain.request().url.toString())?.lastPathSegment
            segments
        } catch (t: Throwable) {
            ErrorLogger.getInstance().logException(t)
            null
        }
    }

    fun isApiPath(path: String): Boolean {
        return GeocodingManager.getInstance().canUseGeocoder() && apiPaths.contains(path)
    }

    companion object
}
