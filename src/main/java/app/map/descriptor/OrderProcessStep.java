/*
 * Three order process step constants, ordered as declared.
 */
package app.map.descriptor;

public enum OrderProcessStep {
    SELECTING_AVAILABLE_CREW,
    UPDATING_CREATED_ORDER_STATE,
    ORDER_AUTO_SEARCH
}
