/*
 * Plain constants without fields or methods, so the code that switches on them decides which state
 * follows which. Inserting or reordering constants shifts ordinal() values and the order of
 * values().
 */
package app.map.descriptor;

/**
 * Описывает текущее состояние формирования заказа.
 */
public enum OrderState {
    NOTHING_SELECTED,
    SELECTING_CREW_TYPE,
    SELECTING_PAYMENT_OPTIONS,
    SELECTING_REQUIREMENTS,
    SELECTING_PRE_ORDER_TIME,
    SELECTING_SPECIAL_TRANSPORT,
    SELECTING_SPECIAL_TRANSPORT_REQUEST,
    SELECTING_AVAILABLE_SPECIAL_TRANSPORT,
    ADDING_SPECIAL_TRANSPORT,
    SELECTING_WORK_TYPE,
    SELECTING_WORK_ATTRS,
    SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT,
    SELECTING_WORK_TIME,
    ADDING_COMMENT,
    ADDING_PHONE,
    EDITING_ALL_ADDRESS,
    SELECTING_CREW,
    PARTNER,
    FRAME_PARTNER,
    CODE_INPUT,
    BONUS_SELECT,
    ADDING_ENTRANCE,
    BUS_SELECTED,
    VEHICLE_SHARING,
    INVOICE_AMOUNT,
    BECOME_DRIVER,
    AUCTION,
    OFFER,
    SELECTING_ROUTE,
    SHOW_STOPS_LIST,
    COMBINED_INFO,
    SIMPLE_SPECIAL_TRANSPORT_ATTRS
}
