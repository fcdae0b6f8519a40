/*
 * Two constants that mark the first initiation apart from every later one.
 */
package app.map.descriptor;

public enum InitiationStage {
    FIRST_INITIATING,
    AFTER_FIRST_INITIATING
}
