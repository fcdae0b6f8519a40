package com.zenrenix.obsavan.provider.order_provider.models.order_models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * A public transport route the server suggests for an order, and whether the trip goes its back
 * way.
 */
@Keep
public class RouteSuggest {
    @SerializedName("route_id")
    private long routeId;
    @SerializedName("is_back_way")
    private boolean backWay;

    public long getRouteId() {
        return routeId;
    }

    public boolean isBackWay() {
        return backWay;
    }
}
