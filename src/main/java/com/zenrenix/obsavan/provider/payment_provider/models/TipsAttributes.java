/*
 * Extends Attributes with tip data read from the JSON keys order_id, is_hold and initiator_id. The
 * ids stay strings here, and TipsTransaction converts them to numbers. The getFailedCode override
 * returns the inherited failedCode field directly.
 */
package com.zenrenix.obsavan.provider.payment_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class TipsAttributes extends Attributes {
    @SerializedName("order_id")
    private String orderId;
    @SerializedName("is_hold")
    private boolean isHold;
    @SerializedName("initiator_id")
    private String initiatorId;

    public String getInitiatorId() {
        return initiatorId;
    }

    public String getOrderId() {
        return orderId;
    }

    public boolean isHold() {
        return isHold;
    }

    @Override
    public String getFailedCode() {
        return failedCode;
    }
}
