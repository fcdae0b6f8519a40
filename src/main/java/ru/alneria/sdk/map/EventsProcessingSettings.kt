package ru.alneria.sdk.map

/**
 * Default center for touch events and hardware
 *
 * @property rotationCenter center of rotation
 * @property scalingCenter center of scaling
 */
data class EventsProcessingSettings(
    val rotationCenter: RotationCenter,
    val scalingCenter: ScalingCenter,
) {
    /**
     * The empty companion object lets extension functions be attached to the class.
     */
    companion object
}
