/*
 * Five plain constants with no fields or methods; callers give them meaning.
 */
package app.map.descriptor;

public enum PointFocus {
    DEPARTURE,
    DEPARTURE_ENTRANCE_IN_FOCUS,
    ARRIVAL,
    NONE,
    FAVORITE
}
