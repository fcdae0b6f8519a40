/*
 * Five bottom sheet state constants; their ordinals follow the declaration order.
 */
package app.map.descriptor;

public enum BottomSheetState {
    MAXIMIZED,
    EXPANDED,
    SELECTION,
    COLLAPSED,
    STATUS
}
