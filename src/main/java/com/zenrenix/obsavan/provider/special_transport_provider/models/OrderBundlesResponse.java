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
public class OrderBundlesResponse extends ResponseBase {
    @SerializedName("data")
    private Data data;

    /**
     * A missing data object or list yields a new empty list on each call. Otherwise the list inside data
     * is returned as parsed.
     */
    @NonNull
    public List<OrderBundle> getOrderBundles() {
        if (data != null && data.getBundles() != null)
            return data.getBundles();
        return new ArrayList<>();
    }

    @Keep
    public static class Data {
        @SerializedName("order_bundles")
        private List<OrderBundle> bundles;

        /**
         * Only Gson creates Data, through reflection.
         */
        private Data() {}

        public List<OrderBundle> getBundles() {
            return bundles;
        }
    }
}
