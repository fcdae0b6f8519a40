// Stand-in for the map SDK's positioning settings under ru/** (not in the tree, not served): the Radar API
// settings and its HTTP client, which posts through HttpURLConnection.
package ru.alneria.sdk.positioning.radar

import java.net.HttpURLConnection
import java.net.URL

sealed class RadarApiSettings {
    data class ON(
        val apiKey: String,
        val baseUrl: String,
        val appId: String?,
        val httpClient: RadarApiHttpClient,
        val minimalAcceptableGpsAccuracyM: Float,
        val activePollTimeoutMs: Int,
        val idlePollTimeoutMs: Int,
    ) : RadarApiSettings()
}

data class RadarApiHttpResponse(val code: Int, val body: String)

interface RadarApiHttpClient {
    fun post(url: String, body: String, headers: Map<String, String>): RadarApiHttpResponse
}

/** Posts with HttpURLConnection and reads the whole answer, error bodies included. */
class DefaultHttpClient : RadarApiHttpClient {
    override fun post(url: String, body: String, headers: Map<String, String>): RadarApiHttpResponse {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            connection.outputStream.use { it.write(body.toByteArray()) }
            val code = connection.responseCode
            val stream = if (code >= 400) connection.errorStream else connection.inputStream
            val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
            return RadarApiHttpResponse(code, text)
        } finally {
            connection.disconnect()
        }
    }
}
