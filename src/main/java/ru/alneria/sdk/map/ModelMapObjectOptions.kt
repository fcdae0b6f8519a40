package ru.alneria.sdk.map

import ru.alneria.sdk.LevelId
import ru.alneria.sdk.geometry.GeoPointWithElevation

/**
 * Options for creating a 3D model.
 *
 * @property position Position of the model.
 * @property data Model data.
 * @property size Size of the model.
 * @property mapDirection Desired model orientation on the map.
 * @property opacity Model opacity.
 * @property visible Model visibility.
 * @property userData User metadata associated with the model.
 * @property levelId Floor identifier for indoor map display.
 */
data class ModelMapObjectOptions(
    val position: GeoPointWithElevation,
    val data: ModelData?,
    val size: ModelSize,
    val mapDirection: MapDirection? = null,
    val opacity: Opacity = Opacity(1.0F),
    val visible: Boolean = true,
    val userData: Any? = null,
    val levelId: LevelId? = null,
) {
    /**
     * Empty companion object, so extension functions can be declared on
     * ModelMapObjectOptions.Companion and called like static factories.
     */
    companion object
}
