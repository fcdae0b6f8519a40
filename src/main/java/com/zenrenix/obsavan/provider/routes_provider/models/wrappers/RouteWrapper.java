package com.zenrenix.obsavan.provider.routes_provider.models.wrappers;

import androidx.annotation.Keep;

import com.zenrenix.obsavan.provider.routes_provider.models.Route;

import java.util.ArrayList;
import java.util.List;

/**
 * The routes of the selected taxi service ("routes" of getRoutes).
 */
@Keep
public class RouteWrapper extends BaseWrapper {

    private List<Route> trips = new ArrayList<>();

    public RouteWrapper(List<Route> trips) {
        this.trips = trips;
    }

    public List<Route> getTrips() {
        return trips;
    }
}
