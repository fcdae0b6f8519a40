/*
 * Turns a Refill response into a single transaction object. The constructor copies the payment id
 * and type, then the attributes, then the meta, once at construction. Amount and commission go
 * through the inherited getDoubleFromString, status through getFromString, and the creation time
 * through DateTimeHelper.parseIsoCalendar. A null refill, attributes or meta leaves the matching
 * fields at Java defaults: null references, and 0.0 for amount and fee.
 */
package com.zenrenix.obsavan.provider.payment_provider.models;

import androidx.annotation.Keep;

import com.zenrenix.obsavan.utils.DateTimeHelper;

import java.util.Calendar;

@Keep
public class CashlessTransaction extends BaseTransaction {
    private String paymentId;
    private String type;

    /* Attributes */
    private String cardId;
    private double amount;
    private double fee;
    private String currency;
    private String description;
    /**
     * Parsed from the attribute status string; getStatus overrides the BaseTransaction accessor,
     * so code holding a BaseTransaction sees this value.
     */
    private Status status;
    private String failedReason;
    private Calendar created;
    /**
     * Unlike created, the finish time is kept as the raw string and not parsed into a Calendar.
     */
    private String finished;
    private String paymentAggregator;
    private String failedCode;

    /* Meta */
    private String confirmation;
    private String confirmationPath;

    public CashlessTransaction(Refill refill) {
        if (refill != null) {
            paymentId = refill.getPaymentId();
            type = refill.getType();

            Attributes attributes = refill.getAttributes();
            if (attributes != null) {
                cardId = attributes.getCardId();
                amount = getDoubleFromString(attributes.getAmount());
                // The fee is taken from the attribute named commission, not from a field called
                // fee.
                fee = getDoubleFromString(attributes.getCommission());
                currency = attributes.getCurrency();
                description = attributes.getDescription();
                // How an unknown or null status string is mapped depends on the inherited
                // getFromString helper.
                status = getFromString(attributes.getStatus());
                failedReason = attributes.getFailedReason();
                // A created value that DateTimeHelper cannot parse gives whatever that helper
                // returns, so callers should not assume a non-null Calendar.
                created = DateTimeHelper.parseIsoCalendar(attributes.getCreated());
                finished = attributes.getFinished();
                paymentAggregator  = attributes.getPaymentAggregator();
                failedCode = attributes.getFailedCode();
            }

            Meta meta = refill.getMeta();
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
