package com.zenrenix.obsavan.provider.routes_provider.models;

import androidx.annotation.Keep;

/**
 * A stop of a trip with the time the trip passes it, as given.
 */
@Keep
public class RoutePoint {

    private final Stop stop;
    private final String time;

    public RoutePoint(Stop stop, String time) {
        this.stop = stop;
        this.time = time;
    }

    public Stop getStop() {
        return stop;
    }

    public String getTime() {
        return time;
    }
}
