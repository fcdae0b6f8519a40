package com.zenrenix.obsavan.provider.routes_provider.models;

import androidx.annotation.Keep;

/**
 * A route suggested for the trip, with whether it runs in its direct (forward) direction.
 */
@Keep
public class RouteTransportSuggest {

    private final Route route;
    private final boolean forward;

    public RouteTransportSuggest(Route route, boolean forward) {
        this.route = route;
        this.forward = forward;
    }

    public Route getRoute() {
        return route;
    }

    public boolean isForward() {
        return forward;
    }
}
