package com.zenrenix.obsavan.provider.payment_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * The "meta" part of a gate reply: how a payment that waits for confirmation is to be confirmed.
 */
@Keep
public class Meta {

    @SerializedName("confirmation")
    private String confirmation;

    @SerializedName("confirmation_path")
    private String confirmationPath;

    public String getConfirmation() {
        return confirmation;
    }

    public String getConfirmationPath() {
        return confirmationPath;
    }
}
