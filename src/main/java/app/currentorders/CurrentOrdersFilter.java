package app.currentorders;

/**
 * Which list the current-orders screen shows: plain orders, bundles, or neither. Its ordinal
 * travels in the screen's intent.
 */
public enum CurrentOrdersFilter {
    NONE,
    ORDERS,
    BUNDLES
}
