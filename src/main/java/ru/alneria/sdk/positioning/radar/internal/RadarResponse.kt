package ru.alneria.sdk.positioning.radar.internal

import kotlinx.serialization.Serializable

/** Ответ от сервиса Radar. */
@Serializable
internal data class RadarResponse(
    val state: String,
    val statusCode: Int,
    val location: RadarLocation? = null,
    val error: RadarResponseErrorDetails? = null
)
