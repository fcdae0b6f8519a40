/*
 * Serializable record of one access point; MAC address and signal strength are required, and the
 * collector fills the optional fields when a scan or ranging result provides them.
 */
package ru.alneria.sdk.positioning.radar.internal

import kotlinx.serialization.Serializable

@Serializable
internal data class WifiAccessPoint(
    val macAddress: String,
    val signalStrengthDBm: Double,
    val lastSeenMs: Int? = null,
    val frequencyGHz: Double? = null,
    val standard: String? = null,
    val ssid: String? = null,
    val ageMs: Int? = null,
    /** RTT distance in mm. */
    val rttDistanceMm: Int? = null,
)
