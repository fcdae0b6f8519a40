/*
 * Closed set of Radar API failure outcomes, so a when over them can be exhaustive; fixed cases are
 * singletons, and the others carry a description, code and message, or a throwable.
 */
package ru.alneria.sdk.positioning.radar.internal

internal sealed class RadarApiResponseError {
    object InvalidApiKey : RadarApiResponseError()
    object ServiceUnavailable : RadarApiResponseError()
    object RateLimitExceeded : RadarApiResponseError()
    object QuotaExceeded : RadarApiResponseError()
    data class BadRequest(val description: String) : RadarApiResponseError()
    data class UnexpectedError(val code: Int, val message: String?) : RadarApiResponseError()
    data class NetworkError(val throwable: Throwable) : RadarApiResponseError()
}
