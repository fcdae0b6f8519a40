/*
 * Six style names with no data attached; callers decide what each one looks like.
 */
package app.map.descriptor;

public enum ButtonStyle {
    ACCENT,
    DARK_TRANSPARENT,
    SECONDARY_ACCENT,
    WHITE,
    CLEAR,
    GRAY
}
