package ru.alneria.sdk.map

/**
 * Model scale.
 *
 * @property value Scale value.
 */
data class ModelScale(
    val value: Float = 0F,
) {
    /**
     * Empty companion object, so extensions can target ModelScale.Companion.
     */
    companion object
}
