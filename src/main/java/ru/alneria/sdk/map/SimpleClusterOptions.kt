/*
 * Immutable options for a map cluster's icon, label, opacity, width, z-order and appearance
 * animation; every field except the icon has a default, with the anchor centred.
 */
package ru.alneria.sdk.map

data class SimpleClusterOptions(
    val icon: Image?,
    val iconMapDirection: MapDirection? = null,
    val anchor: Anchor = Anchor(0.5f, 0.5f),
    val text: String? = null,
    val textStyle: TextStyle? = null,
    val iconOpacity: Opacity = Opacity(1f),
    val iconWidth: LogicalPixel = LogicalPixel(0f),
    val userData: Any? = null,
    val zIndex: ZIndex = ZIndex(0),
    val animatedAppearance: Boolean = true,
    val iconAnimationMode: AnimationMode = AnimationMode.NORMAL,
) {
    companion object
}
