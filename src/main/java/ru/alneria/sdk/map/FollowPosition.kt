package ru.alneria.sdk.map

/**
 * Type of map bearing update while following camera position updates
 *
 * @property bearing bearing following mode
 * @property styleZoom style zoom following mode
 */
data class FollowPosition(
    val bearing: FollowBearing = FollowBearing.OFF,
    val styleZoom: FollowStyleZoom = FollowStyleZoom.OFF,
) {
    /**
     * Both modes default to OFF, so FollowPosition() follows neither bearing nor style zoom.
     */
    companion object
}
