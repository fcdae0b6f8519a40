/*
 * Bundles the arguments for creating a gate payment; only paymentSystem can change after
 * construction. The constructor stores each argument as given without checks, so null strings and
 * a null orderId reach the getters unchanged. GpayRefillTransactionParams extends it with refill
 * data and passes these same values to the constructor.
 */
package com.zenrenix.obsavan.provider.payment_provider.models;

import androidx.annotation.Keep;

/**
 * What the payment gate needs to create an order payment through Google Pay or SberPay.
 */
@Keep
public class GpayTransactionCreationParams {

    private final double sum;
    private final String vtmKey;
    private final String phone;
    private final String email;
    private final String payToken;
    /**
     * Not final, unlike the other fields, so setPaymentSystem can replace the system chosen at
     * construction.
     */
    private String paymentSystem;
    private final String currency;
    private final String appId;
    /**
     * Boxed Long, so it can hold null, unlike the primitive sum.
     */
    private final Long orderId;

    public GpayTransactionCreationParams(double sum, String vtmKey, String phone, String email, String payToken,
                                         String paymentSystem, String currency, String appId, Long orderId) {
        this.sum = sum;
        this.vtmKey = vtmKey;
        this.phone = phone;
        this.email = email;
        this.payToken = payToken;
        this.paymentSystem = paymentSystem;
        this.currency = currency;
        this.appId = appId;
        this.orderId = orderId;
    }

    public double getSum() {
        return sum;
    }

    public String getVtmKey() {
        return vtmKey;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getPayToken() {
        return payToken;
    }

    public String getPaymentSystem() {
        return paymentSystem;
    }

    public void setPaymentSystem(String paymentSystem) {
        this.paymentSystem = paymentSystem;
    }

    public String getCurrency() {
        return currency;
    }

    public String getAppId() {
        return appId;
    }

    public Long getOrderId() {
        return orderId;
    }
}
