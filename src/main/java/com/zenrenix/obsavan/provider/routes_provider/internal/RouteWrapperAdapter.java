/*
 * Gson calls deserialize with the reply's data. Routes come out in their order in "routes", and
 * the reply's other keys are not read.
 */
package com.zenrenix.obsavan.provider.routes_provider.internal;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.obsavan.provider.routes_provider.models.Route;
import com.zenrenix.obsavan.provider.routes_provider.models.wrappers.RouteWrapper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads getRoutes' data: each element of "routes" through RouteJsonParser.parseRoute, dropping
 * those it can't read.
 */
public class RouteWrapperAdapter extends RouteJsonParser implements JsonDeserializer<RouteWrapper> {

    @Override
    public RouteWrapper deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        List<Route> routes = new ArrayList<>();
        // A root that is not an object, or one without "routes", gives an empty list rather than
        // an error.
        JsonElement list = json.isJsonObject() ? json.getAsJsonObject().get("routes") : null;
        if (list != null && list.isJsonArray()) {
            for (JsonElement element : list.getAsJsonArray()) {
                // An element that is not an object is skipped without calling parseRoute. A null
                // from parseRoute is dropped the same way.
                Route route = element.isJsonObject() ? parseRoute((JsonObject) element) : null;
                if (route != null) {
                    routes.add(route);
                }
            }
        }
        // The version is not set here, so it stays 0 until setVersion is called.
        return new RouteWrapper(routes);
    }
}
