/*
 * Immutable value pairing a user id with a saved payment option string and a currentVtmKey; its
 * public final fields are set only in the constructor.
 */
package com.zenrenix.obsavan.provider.payment_provider.models;

import androidx.annotation.Keep;

@Keep
public class SavedPaymentOption {
    public final int userId;
    public final String paymentOption;
    public final String currentVtmKey;

    public SavedPaymentOption(int userId, String paymentOption, String currentVtmKey) {
        this.userId = userId;
        this.paymentOption = paymentOption;
        this.currentVtmKey = currentVtmKey;
    }
}
