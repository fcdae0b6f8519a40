package app.orders_history.ui;

/**
 * What the orders history screen shows: the list, one order, or a page opened from that order.
 * The activity's back handling walks these in reverse.
 */
public enum DisplayType {
    ORDERS_LIST,
    ORDER_DETAIL,
    ORDER_FEEDBACK,
    ORDER_TIPS,
    ORDER_COMMENT,
    ORDER_TRACK,
    ORDER_CHAT,
    ORDER_CHAT_MAP
}
