/*
 * Rewrites every request's host and port to either the demo server or the client server, chosen by
 * useDemoServer. buildBaseUrl applies the same choice when building a URL string. Port resources
 * that fail to parse are logged and become 0. In the client branch, a port outside 1..65535 keeps
 * the request's own port, while the demo branch and buildBaseUrl use the value as returned.
 */
package app.net

import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.ObsavanApplication
import logging.ErrorLogger
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Переключает базовый адрес на демо или клиентский сервер.
 */
class ServerSwitchInterceptor : Interceptor {
    /**
     * Read on each request and in buildBaseUrl, so changing it affects later calls without
     * rebuilding the client.
     */
    var useDemoServer: Boolean = false

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val originalTag = request.tag()
        // Тег, совпадающий с самим запросом, не переносится в новый запрос
        val safeTag = if (originalTag != request) originalTag else null
        val updatedRequest = if (useDemoServer) {
            val updatedUrl = request.url
                .newBuilder()
                .host(getServiceAddress())
                .port(getServicePort())
                .build()

            request.newBuilder()
                .tag(safeTag)
                .url(updatedUrl)
                .build()
        } else {
            val updatedUrl = request.url
                .newBuilder()
                .host(getClientServiceAddress())
                .port(getClientServicePort().takeIf { it in 1..65535 } ?: request.url.port)
                .build()

            request.newBuilder()
                .tag(safeTag)
                .url(updatedUrl)
                .build()
        }
        return chain.proceed(updatedRequest)
    }

    /**
     * An empty demo_server_address falls back to service_address.
     */
    fun getServiceAddress(): String {
        val context = ObsavanApplication.context
        val result: String = context.getString(R.string.demo_server_address)
        return result.takeIf { it.isNotEmpty() } ?: context.getString(R.string.service_address)
    }

    /**
     * The demo port wins when non-empty, otherwise service_port is used. A NumberFormatException
     * from either is logged and returns 0.
     */
    fun getServicePort(): Int {
        return try {
            val context = ObsavanApplication.context
            val demoServerPort: String = context.getString(R.string.demo_server_port)
            if (demoServerPort.isNotEmpty()) {
                demoServerPort.trim().toInt()
            } else {
                val servicePort: String = context.getString(R.string.service_port)
                servicePort.trim().toInt()
            }
        } catch (exception: NumberFormatException) {
            ErrorLogger.getInstance().logException(exception)
            0
        }
    }

    fun getClientServiceAddress(): String =
        ObsavanApplication.context.getString(R.string.client_service_address)

    /**
     * " 8443 " gives 8443. A blank value returns 0 without logging, while a non-numeric one is
     * logged and also returns 0.
     */
    fun getClientServicePort(): Int {
        return try {
            val servicePort: String = ObsavanApplication.context.getString(R.string.client_service_port)
            if (servicePort.trim().isNotEmpty()) {
                servicePort.trim().toInt()
            } else {
                0
            }
        } catch (exception: NumberFormatException) {
            ErrorLogger.getInstance().logException(exception)
            0
        }
    }

    /**
     * Unlike intercept, this applies no 1..65535 check, so a port of 0 from the getters appears as
     * ":0" in the URL.
     */
    fun buildBaseUrl(): String {
        val apiVersion: String = ObsavanApplication.context.getString(R.string.api_version)
        val host: String = if (useDemoServer) getServiceAddress() else getClientServiceAddress()
        val port: Int = if (useDemoServer) getServicePort() else getClientServicePort()
        return "https://%1\$s:%2\$s/taxi_caller_api/%3\$s/".format(host, port, apiVersion)
    }
}
