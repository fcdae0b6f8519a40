/*
 * Fixed set of three address filter constants, ordered as declared, with no other state or
 * behaviour.
 */
package app.map.descriptor;

public enum AddressFilter {
    NEAREST,
    MOST_RATED,
    FAVOURITE
}
