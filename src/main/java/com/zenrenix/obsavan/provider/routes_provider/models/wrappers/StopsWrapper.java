/*
 * Holds the route stops with BaseWrapper's version. The list given is kept as is, not copied.
 */
package com.zenrenix.obsavan.provider.routes_provider.models.wrappers;

import androidx.annotation.Keep;

import com.zenrenix.obsavan.provider.routes_provider.models.Stop;

import java.util.List;

@Keep
public class StopsWrapper extends BaseWrapper {

    private List<Stop> stops;

    public StopsWrapper(List<Stop> stops) {
        this.stops = stops;
    }

    public List<Stop> getStops() {
        return stops;
    }
}
