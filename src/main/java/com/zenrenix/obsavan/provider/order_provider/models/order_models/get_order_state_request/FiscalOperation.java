/*
 * Models one fiscal record of an order: Gson maps its kind string onto FiscalOperationKind through
 * each constant's @SerializedName and keeps the url as given.
 */
package com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@Keep
public class FiscalOperation implements Serializable {

    public enum FiscalOperationKind {
        @SerializedName("order_payment")
        ORDER_PAYMENT,
        @SerializedName("tips")
        TIPS,
        @SerializedName("cancel_order_penalty")
        CANCEL_ORDER_PENALTY;

        /**
         * Builds a new array on each call, in the same order as the constants are declared, so
         * callers may change it without affecting each other.
         */
        public static FiscalOperationKind[] getAll(){
            return new FiscalOperationKind[]{ORDER_PAYMENT, TIPS, CANCEL_ORDER_PENALTY};
        }
    }

    @SerializedName("kind")
    private FiscalOperationKind kind;

    @SerializedName("url")
    private String url;

    public FiscalOperationKind getKind() {
        return kind;
    }

    public String getUrl() {
        return url;
    }
}
