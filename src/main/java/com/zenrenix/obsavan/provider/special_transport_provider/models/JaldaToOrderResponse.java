package com.zenrenix.obsavan.provider.special_transport_provider.models;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Response wrapper whose payload sits under the data key.
 */
@Keep
public class JaldaToOrderResponse extends ResponseBase {
    @SerializedName("data")
    private Data data;

    /**
     * A missing data object or orders list yields a new empty list on each call. Otherwise the orders list is
     * returned as parsed.
     */
    @NonNull
    public List<JaldaToOrder2> getOrders() {
        if (data != null && data.getOrders() != null)
            return data.getOrders();
        return new ArrayList<>();
    }

    @Keep
    public static class Data {
        @SerializedName("orders")
        private List<JaldaToOrder2> orders;

        /**
         * Only Gson creates Data, through reflection.
         */
        private Data() {}

        public List<JaldaToOrder2> getOrders() {
            return orders;
        }
    }
}
