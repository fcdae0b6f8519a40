package ru.alneria.sdk.map

/**
 * Multi-touch pan settings.
 * @property thresholdMm Multi-touch pan activation threshold (in mm).
 */
data class MultiTouchShiftSettings(
    val thresholdMm: Float,
) {
    /**
     * Empty companion object, so extensions can target MultiTouchShiftSettings.Companion.
     */
    companion object
}
