/*
 * Converts between Gson trees or JSON text and the cache wrapper classes, using one
 * default-configured Gson instance for every read and write. Each parse method returns null, or 0
 * for the version, when given a null or non-object node, so a missing cache file gives an empty
 * result instead of an exception.
 */
package com.zenrenix.obsavan.provider.routes_provider.internal.local;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.zenrenix.obsavan.provider.routes_provider.models.wrappers.BaseWrapper;
import com.zenrenix.obsavan.provider.routes_provider.models.wrappers.DayTypeWrapper;
import com.zenrenix.obsavan.provider.routes_provider.models.wrappers.RouteWrapper;
import com.zenrenix.obsavan.provider.routes_provider.models.wrappers.StopsWrapper;

import java.lang.reflect.Type;

public class LocalParser {

    public final Gson gson = new GsonBuilder().create();

    /**
     * Reads only the version through BaseWrapper, so it works on any of the three cached files.
     * The result is 0 when there is no node or no wrapper.
     */
    public int parseVersion(JsonObject jActualNode) {
        int version = 0;
        if (jActualNode != null && !jActualNode.isJsonNull() && jActualNode.isJsonObject()) {
            Type mapType = new TypeToken<BaseWrapper>(){}.getType();
            BaseWrapper wrapper = gson.fromJson(jActualNode, mapType);
            if (wrapper != null) {
                version = wrapper.getVersion();
            }
        }
        return version;
    }

    public DayTypeWrapper parseDayTypeWrapper(JsonObject jActualNode) {
        if (jActualNode != null && !jActualNode.isJsonNull() && jActualNode.isJsonObject()) {
            Type mapType = new TypeToken<DayTypeWrapper>(){}.getType();
            return gson.fromJson(jActualNode, mapType);
        }
        return null;
    }

    public RouteWrapper parseRouteWrapper(JsonObject jActualNode) {
        if (jActualNode != null && !jActualNode.isJsonNull() && jActualNode.isJsonObject()) {
            Type mapType = new TypeToken<RouteWrapper>(){}.getType();
            return gson.fromJson(jActualNode, mapType);
        }
        return null;
    }

    public StopsWrapper parseStopsWrapper(JsonObject jActualNode) {
        if (jActualNode != null && !jActualNode.isJsonNull() && jActualNode.isJsonObject()) {
            Type mapType = new TypeToken<StopsWrapper>(){}.getType();
            return gson.fromJson(jActualNode, mapType);
        }
        return null;
    }

    /**
     * Gson writes a null wrapper as the text "null", which readJsonFile later fails to read as an
     * object and returns as null.
     */
    public String dayTypeWrapperToJson(DayTypeWrapper dayTypeWrapper) {
        return gson.toJson(dayTypeWrapper);
    }

    public String stopsWrapperToJson(StopsWrapper stopsWrapper) {
        return gson.toJson(stopsWrapper);
    }

    public String routeWrapperToJson(RouteWrapper routeWrapper) {
        return gson.toJson(routeWrapper);
    }
}
