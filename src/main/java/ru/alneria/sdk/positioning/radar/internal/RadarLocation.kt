package ru.alneria.sdk.positioning.radar.internal

import kotlinx.serialization.Serializable

/**
 * Location payload passed to the Radar API.
 *
 * @param latitude Latitude of the location.
 * @param longitude Longitude of the location.
 * @param accuracy Accuracy of the location.
 */
@Serializable
internal data class RadarLocation(
  val latitude: Double,
  val longitude: Double,
  val accuracy: Float,
)
