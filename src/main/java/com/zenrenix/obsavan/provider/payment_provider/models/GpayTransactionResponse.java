/*
 * Gson model for a transaction response with an id, a type and a nested attributes object. Every
 * getter except getId reads through attributes, so each of them throws NullPointerException when
 * the response had no "attributes" member. All attribute values stay as strings, and the
 * commission is read from the JSON key "comission". setId lets a caller replace the id after
 * parsing.
 */
package com.zenrenix.obsavan.provider.payment_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class GpayTransactionResponse {
    @SerializedName("id")
    private String id;

    @SerializedName("type")
    private String type;

    /**
     * Null when the JSON lacks "attributes"; the getters below do not check for that.
     */
    @SerializedName("attributes")
    private Attributes attributes;

    public String getAmount() {
        return attributes.amount;
    }

    public String getCardId() {
        return attributes.cardId;
    }

    public String getCommission() {
        return attributes.commission;
    }

    public String getCreated() {
        return attributes.created;
    }

    public String getCurrency() {
        return attributes.currency;
    }

    public String getDescription() {
        return attributes.description;
    }

    public String getFinished() {
        return attributes.finished;
    }

    public String getId() {
        return id;
    }

    public String getPaymentSystems() {
        return attributes.paymentSystems;
    }

    public String getStatus() {
        return attributes.status;
    }

    /**
     * Non-static inner class, so each instance belongs to an enclosing response. Its private
     * constructor means only this class and reflection create it.
     */
    @Keep
    public class Attributes {
        @SerializedName("amount")
        private String amount;

        @SerializedName("payment_systems")
        private String paymentSystems;

        @SerializedName("card_id")
        private String cardId;

        @SerializedName("currency")
        private String currency;

        @SerializedName("description")
        private String description;

        @SerializedName("status")
        private String status;

        @SerializedName("created")
        private String created;

        @SerializedName("finished")
        private String finished;

        /**
         * The Java name is commission, but the JSON key read is "comission"; renaming the key
         * would stop the value from being read.
         */
        @SerializedName("comission")
        private String commission;

        private Attributes() {
        }
    }

    public void setId(String id) {
        this.id = id;
    }
}
