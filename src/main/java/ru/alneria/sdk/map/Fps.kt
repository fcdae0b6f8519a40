package ru.alneria.sdk.map

/**
 * Estimation of the number of frames per second rendered by map
 *
 * @property value the number of frames per second
 */
data class Fps(val value: Int = 0) {
    /**
     * The value defaults to 0, so Fps() holds zero frames per second.
     */
    companion object
}
