/*
 * Turns a Tips response into a single transaction object. The constructor follows the same steps
 * as for a cashless refill, adding the order id, hold flag and initiator id. Amount and commission
 * go through getDoubleFromString, and the order and initiator ids go through getLongFromString and
 * getIntFromString, all inherited helpers. A null tips object, null attributes or null meta leaves
 * the matching fields at Java defaults: null, 0, or false for isHold.
 */
package com.zenrenix.obsavan.provider.payment_provider.models;

import androidx.annotation.Keep;

import com.zenrenix.obsavan.utils.DateTimeHelper;

import java.util.Calendar;

@Keep
public class TipsTransaction extends BaseTransaction {

    private String paymentId;
    private String type;

    /* Attributes */
    private String cardId;
    private double amount;
    private double fee;
    private String currency;
    private String description;
    /**
     * Parsed from the attribute status string; getStatus overrides the BaseTransaction accessor.
     */
    private Status status;
    private String failedReason;
    private Calendar created;
    private String finished;
    private String paymentAggregator;
    /**
     * Numeric form of the string order id; what an empty or non-numeric value becomes depends on
     * getLongFromString.
     */
    private long orderId;
    private boolean isHold;
    /**
     * Stored as an int via getIntFromString, so an initiator id outside the int range depends on
     * how that helper handles it.
     */
    private int initiatorId;
    private String failedCode;

    /* Meta */
    private String confirmation;
    private String confirmationPath;

    public TipsTransaction(Tips tips) {
        if (tips != null) {
            paymentId = tips.getPaymentId();
            type = tips.getType();

            TipsAttributes attributes = tips.getAttributes();
            if (attributes != null) {
                cardId = attributes.getCardId();
                amount = getDoubleFromString(attributes.getAmount());
                // The fee is taken from the attribute named commission.
                fee = getDoubleFromString(attributes.getCommission());
                currency = attributes.getCurrency();
                description = attributes.getDescription();
                status = getFromString(attributes.getStatus());
                failedReason = attributes.getFailedReason();
                // Only created is parsed into a Calendar; finished stays a raw string.
                created = DateTimeHelper.parseIsoCalendar(attributes.getCreated());
                finished = attributes.getFinished();
                paymentAggregator  = attributes.getPaymentAggregator();
                orderId = getLongFromString(attributes.getOrderId());
                isHold = attributes.isHold();
                initiatorId = getIntFromString(attributes.getInitiatorId());
                failedCode = attributes.getFailedCode();
            }

            Meta meta = tips.getMeta();
            if (meta != null) {
                confirmation = meta.getConfirmation();
                confirmationPath = meta.getConfirmationPath();
            }
        }
    }

    public double getAmount() {
        return amount;
    }

    public String getCardId() {
        return cardId;
    }

    public String getConfirmation() {
        return confirmation;
    }

    public String getConfirmationPath() {
        return confirmationPath;
    }

    public String getFailedCode() {
        return failedCode;
    }

    public String getPaymentId() {
        return paymentId;
    }

    @Override
    public Status getStatus() {
        return status;
    }
}
