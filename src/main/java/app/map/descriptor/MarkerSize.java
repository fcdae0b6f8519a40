/*
 * Two marker size constants, with no fields or methods beyond the constants.
 */
package app.map.descriptor;

public enum MarkerSize {
    NORMAL,
    SMALL
}
