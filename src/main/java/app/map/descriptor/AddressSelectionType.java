/*
 * Two constants that tell apart picking the arrival address from picking the departure address.
 */
package app.map.descriptor;

public enum AddressSelectionType {
    SELECTING_ARRIVAL_ADDRESS,
    SELECTING_DEPARTURE_ADDRESS
}
