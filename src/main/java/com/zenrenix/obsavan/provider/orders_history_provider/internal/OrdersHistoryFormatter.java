/*
 * Turns order-history dates and order ids into display strings, and sorts history items by finish
 * time. Finish times are strings in the compact yyyyMMddHHmmss pattern, read with a US locale by
 * createDateFormat and parseDate. formatDate and formatTime render dates in the system or current
 * locale. comparator builds one parser and reuses it in every comparison through
 * compareByFinishTime.
 */
package com.zenrenix.obsavan.provider.orders_history_provider.internal;

import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.obsavan.utils.SystemUtils;
import language.LanguageManager;
import logging.ErrorLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class OrdersHistoryFormatter {

    // Newest finish time first
    public static int compareByFinishTime(SimpleDateFormat sdf, OrdersHistoryItem item1, OrdersHistoryItem item2) {
        // A null item compares as equal to any other item.
        if (item1 == null || item2 == null) {
            return 0;
        }

        try {
            Date date1 = sdf.parse(item1.getFinishTime());
            Date date2 = sdf.parse(item2.getFinishTime());
            // Comparing date2 to date1 reverses natural order, so an item that finished later
            // sorts before one that finished earlier.
            return ((date1 == null || date2 == null) ? 0 : date2.compareTo(date1));
        } catch (ParseException ignored) {}
        // An unparseable finish time makes the pair compare equal instead of throwing out of the
        // sort.
        return 0;
    }

    public String formatDate(Date date, String pattern) {
        Locale locale = LanguageManager.getInstance().getSystemLocale();
        // A missing system locale or date yields an empty string rather than an exception.
        if (locale == null || date == null) {
            return "";
        }

        SimpleDateFormat sdf = new SimpleDateFormat(pattern, locale);
        try {
            return sdf.format(date);
        } catch (Exception e) {
            ErrorLogger.getInstance().logException(e);
        }

        return "";
    }

    public Comparator<OrdersHistoryItem> comparator() {
        // One parser per comparator is shared by all its comparisons, so a sort creates a single
        // SimpleDateFormat instead of one per pair.
        final SimpleDateFormat sdf = createDateFormat();
        return (o1, o2) -> compareByFinishTime(sdf, o1, o2);
    }

    public String formatCreatedOrderNumber(CreatedOrder order) {
        if (order != null) {
            // The order id is shown after the numero sign, for example id 42 gives "№ 42".
            return String.format("№ %d", order.getOrderId());
        }
        return "";
    }

    public String formatHistoryOrderNumber(OrdersHistoryItem order) {
        if (order != null) {
            return String.format("№ %d", order.getOrderId());
        }
        return "";
    }

    public final SimpleDateFormat createDateFormat() {
        // This pattern must match the 14-digit finish-time strings that compareByFinishTime and
        // parseDate read, running from year through seconds.
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
    }

    public Date parseDate(String stringDate) {
        // Uses the same pattern as createDateFormat. On a parse failure the error is logged and
        // the current time is returned, so callers never receive null.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        try {
            return sdf.parse(stringDate);
        } catch (ParseException exception) {
            ErrorLogger.getInstance().logException(exception);
        }
        return new Date();
    }

    public String formatTime(Date date) {
        if (date != null) {
            // Left-to-right layouts separate date parts with dots and other layouts with slashes.
            // Unlike formatDate, this uses the current locale rather than the system locale.
            SimpleDateFormat sdf = new SimpleDateFormat(SystemUtils.isLeftToRight() ? "HH:mm dd.MM.yyyy" : "HH:mm dd/MM/yyyy", LanguageManager.getInstance().getCurrentLocale());
            return sdf.format(date);
        }
        return "";
    }
}
