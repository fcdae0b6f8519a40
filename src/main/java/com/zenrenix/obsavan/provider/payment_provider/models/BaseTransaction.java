package com.zenrenix.obsavan.provider.payment_provider.models;

/**
 * A payment made through the gate, as the screens follow it: its status decides what they show.
 */
public abstract class BaseTransaction {

    public enum Status {
        /** Created and not yet settled: the payment is still unpaid. */
        PENDING,
        WAITING_CONFIRM,
        SUCCESS,
        FAILED,
        CANCELLED,
        UNKNOWN
    }

    public abstract Status getStatus();

    /**
     * Maps the gate's status string; a missing or unknown one gives UNKNOWN.
     */
    public static Status getFromString(String status) {
        if (status == null) {
            return Status.UNKNOWN;
        }
        switch (status) {
            case "created":
            case "pending":
            case "holded":
            case "waiting_order_end":
                return Status.PENDING;
            case CardPayment.WAITING_CONFIRM_STATUS:
                return Status.WAITING_CONFIRM;
            case CardPayment.SUCCESS_STATUS:
                return Status.SUCCESS;
            case CardPayment.FAILED_STATUS:
                return Status.FAILED;
            case "cancelled":
                return Status.CANCELLED;
            default:
                return Status.UNKNOWN;
        }
    }

    /**
     * Amounts arrive as strings; a missing or malformed one counts as 0.
     */
    public static double getDoubleFromString(String value) {
        if (value == null) {
            return 0.0;
        }
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    /**
     * Ids arrive as strings; a missing or malformed one counts as 0.
     */
    public static long getLongFromString(String value) {
        if (value == null) {
            return 0L;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public static int getIntFromString(String value) {
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
