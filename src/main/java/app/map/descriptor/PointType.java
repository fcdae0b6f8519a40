/*
 * Five point categories as bare constants; none carries data or behavior.
 */
package app.map.descriptor;

public enum PointType {
    DEPARTURE,
    ARRIVAL,
    SUGGESTED,
    STOP,
    FAVORITE
}
