package ru.alneria.sdk.map

/**
 * Data for starting drag operation.
 *
 * @property point The initial screen point (in pixels) of drag operation
 * @property item The tapped draggable item
 */
data class DragBeginData(
    val point: ScreenPoint,
    val item: RenderedObject,
) {
    /**
     * The empty companion object lets extension functions be attached to the class.
     */
    companion object
}
