/*
 * Gson fills the fields through their SerializedName keys. No setter exists except setMeta, so
 * meta alone can be replaced once the object is read.
 */
package com.zenrenix.obsavan.provider.payment_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * A balance refill as the payment gate answers it (JSON:API "data", with "meta" alongside).
 */
@Keep
public class Refill {

    /**
     * The gate's payment id comes under the JSON key "id".
     */
    @SerializedName("id")
    private String paymentId;

    @SerializedName("type")
    private String type;

    @SerializedName("attributes")
    private Attributes attributes;

    @SerializedName("meta")
    private Meta meta;

    public String getPaymentId() {
        return paymentId;
    }

    public String getType() {
        return type;
    }

    public Attributes getAttributes() {
        return attributes;
    }

    public Meta getMeta() {
        return meta;
    }

    /**
     * Replaces meta on this object in place.
     */
    public void setMeta(Meta meta) {
        this.meta = meta;
    }
}
