package com.zenrenix.obsavan.provider.payment_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * Body of createInvoiceForPayment: the client asks for an invoice of this sum.
 */
@Keep
public class CreateInvoiceParam {

    @SerializedName("client_id")
    private final int clientId;

    @SerializedName("sum")
    private final double sum;

    public CreateInvoiceParam(int clientId, double sum) {
        this.clientId = clientId;
        this.sum = sum;
    }

    public boolean isValid() {
        return clientId > 0 && sum > 0;
    }
}
