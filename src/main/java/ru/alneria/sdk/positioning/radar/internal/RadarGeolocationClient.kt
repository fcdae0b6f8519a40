/*
 * Sends a geolocation request to the Radar API and turns the HTTP reply into a typed success or
 * failure. The URL and headers are built once, at construction. Each call serializes the request
 * on the caller's thread and then posts it on the IO dispatcher. Codes 200 and 204 give success,
 * and known error codes map to specific error variants. Other codes keep their code and body, and
 * any thrown exception becomes a network error.
 */
package ru.alneria.sdk.positioning.radar.internal

import androidx.core.net.toUri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import ru.alneria.sdk.Logger
import ru.alneria.sdk.Result
import ru.alneria.sdk.globalApplicationContext
import ru.alneria.sdk.positioning.radar.RadarApiHttpClient

internal class RadarGeolocationClient(
  apiKey: String,
  baseUrl: String,
  xAppId: String?,
  private val httpClient: RadarApiHttpClient,
) {

  /**
   * A null app id falls back to the application's package name, so the global application context
   * must be set before construction.
   */
  private val xAppId: String = xAppId ?: globalApplicationContext.packageName

  /**
   * The key is sent as a query parameter, and the two path segments are added after any path
   * already in the base URL.
   */
  private val url: String =
    baseUrl
      .toUri()
      .buildUpon()
      .appendPath("v2")
      .appendPath("geolocation")
      .appendQueryParameter("key", apiKey)
      .build()
      .toString()

  /**
   * Built from the resolved field rather than the nullable parameter, so this header always has a
   * value.
   */
  private val headers: Map<String, String> =
    mapOf(
      "Content-Type" to "application/json",
      "Accept" to "application/json",
      "X-App-Id" to this.xAppId,
    )

  suspend fun getGeolocation(request: RadarRequest): Result<RadarResponse, RadarApiResponseError> {
    val requestBody = Json.encodeToString(RadarRequest.serializer(), request)

    return withContext(Dispatchers.IO) {
      try {
        val response = httpClient.post(url, requestBody, headers)
        Logger.v("RADAR: ${response.code} received.")

        val result: Result<RadarResponse, RadarApiResponseError> =
          when (response.code) {
            200 -> {
              // A body that fails to decode throws here, and the catch below reports it as a
              // network error.
              val response1 = Json.decodeFromString<RadarResponse>(RadarResponse.serializer(), response.body)
              Logger.v("RADAR message: ${response1.state}")
              Result.Success(response1)
            }
            204 -> {
              Logger.v("RADAR message: geoposition_is_not_located")
              // Built locally rather than decoded, so no body is parsed for a 204 reply.
              Result.Success(RadarResponse("geoposition_is_not_located", 204))
            }
            400 -> {
              val response1 = Json.decodeFromString<RadarResponse>(RadarResponse.serializer(), response.body)
              Logger.v("RADAR message: ${response1.error?.description ?: response1.state}")
              // Falls back to a generic message when the decoded body has no error description.
              Result.Failure(RadarApiResponseError.BadRequest(response1.error?.description ?: "Bad request"))
            }
            403 -> {
              Logger.w("RADAR message: invalid api key")
              Result.Failure(RadarApiResponseError.InvalidApiKey)
            }
            402 -> {
              Logger.w("RADAR message: quota exceeded")
              Result.Failure(RadarApiResponseError.QuotaExceeded)
            }
            429 -> {
              Logger.w("RADAR message: failure: rate limit exceeded")
              Result.Failure(RadarApiResponseError.RateLimitExceeded)
            }
            503 -> {
              Logger.w("RADAR message: failure: service unavailable")
              Result.Failure(RadarApiResponseError.ServiceUnavailable)
            }
            else -> {
              Logger.w("RADAR message: failure: unexpected error")
              Result.Failure(
                RadarApiResponseError.UnexpectedError(response.code, response.body)
              )
            }
          }
        result
      } catch (e: Exception) {
        Logger.w("RADAR message: failure: unexpected network error")
        Result.Failure(RadarApiResponseError.NetworkError(e))
      }
    }
  }
}
