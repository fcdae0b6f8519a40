/*
 * Three order screen constants, ordered as declared.
 */
package app.map.descriptor;

public enum OrderScreen2 {
    MAIN_SCREEN,
    FINISH_ORDER_SCREEN,
    ORDER_EDIT
}
