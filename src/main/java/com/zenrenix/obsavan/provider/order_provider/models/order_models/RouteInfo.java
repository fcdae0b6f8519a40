package com.zenrenix.obsavan.provider.order_provider.models.order_models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Route part of a create-order answer: the suggested routes and the stops nearest to the
 * departure and the destination.
 */
@Keep
public class RouteInfo {
    @SerializedName("route_suggests")
    private List<RouteSuggest> routeSuggests;
    @SerializedName("source_stop_id")
    private Long sourceStopId;
    @SerializedName("dest_stop_id")
    private Long destStopId;

    public List<RouteSuggest> getRouteSuggests() {
        return routeSuggests;
    }

    public Long getSourceStopId() {
        return sourceStopId;
    }

    public Long getDestStopId() {
        return destStopId;
    }
}
