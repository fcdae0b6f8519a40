package addressevents;

/**
 * An event about the address under the map pin, handed to OrderMapListener.onAddressEvent. No
 * code names an event yet, so it declares no constants.
 */
public enum AddressEvent {
}
