/*
 * Serializable list of observed cell towers, plus home network and country codes that become null
 * when absent from the input.
 */
package ru.alneria.sdk.positioning.radar.internal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class MobileNetwork(
    @SerialName("cellTowers")
    val cellTowers: List<CellTower>,
    @SerialName("homeMobileNetworkCode")
    val homeMobileNetworkCode: Int? = null,
    @SerialName("homeMobileCountryCode")
    val homeMobileCountryCode: Int? = null,
)
