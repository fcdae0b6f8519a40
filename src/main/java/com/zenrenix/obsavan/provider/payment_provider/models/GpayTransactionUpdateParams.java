package com.zenrenix.obsavan.provider.payment_provider.models;

import androidx.annotation.Keep;

/**
 * Names a Google Pay payment of the payment gate to bind to an order (or delete).
 */
@Keep
public class GpayTransactionUpdateParams {

    private final long orderId;
    private final String paymentId;
    private final String appId;

    public GpayTransactionUpdateParams(long orderId, String paymentId, String appId) {
        this.orderId = orderId;
        this.paymentId = paymentId;
        this.appId = appId;
    }

    public long getOrderId() {
        return orderId;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getAppId() {
        return appId;
    }
}
