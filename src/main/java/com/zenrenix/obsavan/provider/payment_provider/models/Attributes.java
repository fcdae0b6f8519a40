/*
 * Gson model of payment attributes. Each field is read from a snake_case JSON key and exposed
 * through getters only, so this class never sets them itself. Amounts and timestamps stay raw
 * strings. @Keep stops code shrinking from removing or renaming the members that Gson reaches by
 * reflection.
 */
package com.zenrenix.obsavan.provider.payment_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class Attributes {

    @SerializedName("amount")
    private String amount;

    @SerializedName("card_id")
    private String cardId;

    /**
     * Reads the JSON key comission into the commission field.
     */
    @SerializedName("comission")
    private String commission;

    @SerializedName("created")
    private String created;

    @SerializedName("currency")
    private String currency;

    @SerializedName("description")
    private String description;

    /**
     * Unlike the other fields, this one is protected, so subclasses and classes in this package
     * can write it directly.
     */
    @SerializedName("failed_code")
    protected String failedCode;

    @SerializedName("failed_reason")
    private String failedReason;

    @SerializedName("finished")
    private String finished;

    @SerializedName("payment_aggregator")
    private String paymentAggregator;

    @SerializedName("status")
    private String status;

    public String getAmount() {
        return amount;
    }

    public String getCardId() {
        return cardId;
    }

    public String getCommission() {
        return commission;
    }

    public String getCreated() {
        return created;
    }

    public String getCurrency() {
        return currency;
    }

    public String getDescription() {
        return description;
    }

    public String getFailedCode() {
        return failedCode;
    }

    public String getFailedReason() {
        return failedReason;
    }

    public String getFinished() {
        return finished;
    }

    public String getPaymentAggregator() {
        return paymentAggregator;
    }

    public String getStatus() {
        return status;
    }
}
