/*
 * Turns Gson trees from the routes data into model arrays. parseRoute reads one route object and
 * hands its "coords", "stops" and "trips" parts to parseMapPositions, parseStops and parseTrips.
 * parseTrips in turn uses parseDaysOfWeek, parseDayTypes and parseRoutePoints for each trip. Stops
 * and day types are not built from the JSON but looked up by id in the shared RoutesState
 * singleton, so the result depends on what that state holds when parsing runs. The array parsers
 * return null instead of an empty array when nothing is collected, and the model constructors
 * receive those nulls as they are.
 */
package com.zenrenix.obsavan.provider.routes_provider.internal;

import app.routes.RoutesState;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.obsavan.provider.routes_provider.models.DayType;
import com.zenrenix.obsavan.provider.routes_provider.models.Route;
import com.zenrenix.obsavan.provider.routes_provider.models.RoutePoint;
import com.zenrenix.obsavan.provider.routes_provider.models.Stop;
import com.zenrenix.obsavan.provider.routes_provider.models.Trip;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

import java.util.ArrayList;
import java.util.List;

import logging.ErrorLogger;

public abstract class RouteJsonParser {

    /**
     * Maps each id to whatever RoutesState.findDayType returns for it, keeping input order. A
     * null, JSON-null or empty array gives null, and an element Gson cannot read as an int throws
     * out of this method.
     */
    public DayType[] parseDayTypes(JsonArray jsonArray) {
        if(jsonArray != null && !jsonArray.isJsonNull() && jsonArray.isJsonArray()) {
            List<DayType> involvedDayTypes = new ArrayList<>();

            for(int i = 0, size = jsonArray.size(); i < size; i++) {
                JsonElement dayTypeElement = jsonArray.get(i);
                int ttid = dayTypeElement.getAsInt();

                DayType dayType = RoutesState.getInstance().findDayType(ttid);

                involvedDayTypes.add(dayType);
            }

            if(!involvedDayTypes.isEmpty()) {
                DayType[] daysArray = new DayType[involvedDayTypes.size()];
                involvedDayTypes.toArray(daysArray);

                return daysArray;
            }
        }

        return null;
    }

    /**
     * Copies the integers unchanged with no range check, so [1, 5, 7] becomes int[]{1, 5, 7}. Null
     * or empty input gives null, as in parseDayTypes.
     */
    public int[] parseDaysOfWeek(JsonArray jsonArray) {
        if(jsonArray != null && !jsonArray.isJsonNull() && jsonArray.isJsonArray()) {
            List<Integer> involvedDays = new ArrayList<>();

            for(int i = 0, size = jsonArray.size(); i < size; i++) {
                JsonElement dayElement = jsonArray.get(i);
                int ttid = dayElement.getAsInt();

                involvedDays.add(ttid);
            }

            if(!involvedDays.isEmpty()) {
                int[] daysArray = new int[involvedDays.size()];

                for(int i = 0, size = involvedDays.size(); i < size; i++) {
                    daysArray[i] = involvedDays.get(i);
                }

                return daysArray;
            }
        }

        return null;
    }

    /**
     * jsonArray is used without a null check, so callers must pass a real array; parseRoute only
     * calls this for a non-empty one. Non-object elements are skipped, and an object missing "lat"
     * or "lon" throws.
     */
    public MapGeoPosition[] parseMapPositions(JsonArray jsonArray) {
        MapGeoPosition[] mapPositions = null;

        List<MapGeoPosition> positions = new ArrayList<>();

        for(int i = 0, size = jsonArray.size(); i < size; i++) {
            JsonElement element = jsonArray.get(i);

            if(element == null || !element.isJsonObject()) {
                continue;
            }

            JsonObject pointJson = element.getAsJsonObject();

            double lat = pointJson.get("lat").getAsDouble();
            double lon = pointJson.get("lon").getAsDouble();

            // Only points with both coordinates strictly positive are kept: {lat: 55.7, lon: 37.6}
            // stays, while {lat: 0, lon: 37.6} or any negative value is dropped without notice.
            if(lat > 0 && lon > 0) {
                positions.add(new MapGeoPosition(lat, lon));
            }
        }

        if(!positions.isEmpty()) {
            mapPositions = new MapGeoPosition[positions.size()];
            positions.toArray(mapPositions);
        }

        return mapPositions;
    }

    /**
     * Builds one Route or nothing. Any exception, such as a missing "route_id", "name", "color",
     * "coords" or "stops" key making get return null, is logged through ErrorLogger, and the whole
     * route becomes null rather than a partial one.
     */
    public Route parseRoute(JsonObject jo) {
        try {
            long routeId = jo.get("route_id").getAsLong();
            String routeName = jo.get("name").getAsString();
            String color = jo.get("color").getAsString();
            int viewIndex = (jo.get("view_index") != null) ? jo.get("view_index").getAsInt() : 0; // может быть null

            String comment = jo.get("comment") == null ? null : jo.get("comment").getAsString();

            // An absent key keeps the default true, a JSON null gives false, and otherwise the
            // stored boolean is used, so {"show_schedule_by_trips": false} gives false.
            boolean showScheduleByTrips = true;

            if (jo.get("show_schedule_by_trips") != null) {
                showScheduleByTrips = jo.get("show_schedule_by_trips") != null
                        && !jo.get("show_schedule_by_trips").isJsonNull()
                        && jo.get("show_schedule_by_trips").getAsBoolean();
            }

            Stop[] directWayStops = null;
            Stop[] backWayStops = null;

            Trip[] trips = null;
            MapGeoPosition[] mapPositions = null;

            JsonArray coords = jo.get("coords").getAsJsonArray();

            if(coords.isJsonArray() && !coords.isEmpty()) {
                mapPositions = parseMapPositions(coords);
            }

            JsonObject stops = jo.get("stops").getAsJsonObject();

            // Both "direct_way" and "back_way" must be present as arrays, or the call throws and
            // the catch below drops the route. An empty one leaves that direction's stops null.
            if (stops != null && !stops.isJsonNull() && stops.isJsonObject()) {
                JsonArray directArray = stops.get("direct_way").getAsJsonArray();
                JsonArray backArray = stops.get("back_way").getAsJsonArray();

                if (directArray.isJsonArray() && !directArray.isEmpty()) {
                    directWayStops = parseStops(directArray);
                }

                if (backArray.isJsonArray() && !backArray.isEmpty()) {
                    backWayStops = parseStops(backArray);
                }
            }

            JsonElement tripsJson = jo.get("trips");

            // Trips are optional: a missing, null or non-array value leaves trips null. Exceptions
            // from parseTrips still land in this method's catch.
            if (tripsJson != null && !tripsJson.isJsonNull() && tripsJson.isJsonArray()) {
                JsonArray tripsArray = (JsonArray) tripsJson;

                trips = parseTrips(tripsArray);
            }

            return new Route(
                    routeId,
                    routeName,
                    color,
                    viewIndex,
                    mapPositions,
                    directWayStops,
                    backWayStops,
                    trips,
                    comment,
                    showScheduleByTrips
            );
        } catch(Exception e) {
            ErrorLogger.getInstance().logException(e);

            return null;
        }
    }

    /**
     * Adds the RoutesState lookup for each object's "stop_id" as is, so repeated ids repeat and
     * order follows the JSON. Non-objects are skipped, and input that yields nothing gives null.
     */
    public Stop[] parseStops(JsonArray jsonArray) {
        List<Stop> stops = new ArrayList<>();

        for(int i = 0, size = jsonArray.size(); i < size; i++) {
            JsonElement element = jsonArray.get(i);

            if(element == null || !element.isJsonObject()) {
                continue;
            }

            JsonObject stopJson = element.getAsJsonObject();

            long stopId = stopJson.get("stop_id").getAsLong();

            Stop stopInfo = RoutesState.getInstance().findStop(stopId);

            stops.add(stopInfo);
        }

        Stop[] stopsArray = null;

        if(!stops.isEmpty()) {
            stopsArray = new Stop[stops.size()];
            stops.toArray(stopsArray);
        }

        return stopsArray;
    }

    /**
     * Pairs each looked-up stop with its "time" string, which is kept unparsed. A missing
     * "stop_id" or "time" key throws.
     */
    public RoutePoint[] parseRoutePoints(JsonArray jsonArray) {
        List<RoutePoint> routePoints = new ArrayList<>();

        for(int i = 0, size = jsonArray.size(); i < size; i++) {
            JsonElement element = jsonArray.get(i);

            if(element == null || !element.isJsonObject()) {
                continue;
            }

            JsonObject routePointJson = element.getAsJsonObject();

            long stopId = routePointJson.get("stop_id").getAsLong();
            String time = routePointJson.get("time").getAsString();

            Stop stopInfo = RoutesState.getInstance().findStop(stopId);

            RoutePoint routePoint = new RoutePoint(stopInfo, time);

            routePoints.add(routePoint);
        }

        RoutePoint[] points = null;

        if(!routePoints.isEmpty()) {
            points = new RoutePoint[routePoints.size()];
            routePoints.toArray(points);
        }

        return points;
    }

    /**
     * Builds one Trip per object element even when none of its four keys are present, in which
     * case all four constructor arguments are null. Non-object elements are skipped, and no trips
     * at all gives null.
     */
    public Trip[] parseTrips(JsonArray jsonArray) {
        Trip[] trips = null;

        List<Trip> tripsList = new ArrayList<>();

        for(int i = 0, size = jsonArray.size(); i < size; i++) {
            JsonElement element = jsonArray.get(i);

            if(element == null || !element.isJsonObject()) {
                continue;
            }

            JsonObject tripObj = element.getAsJsonObject();

            int[] daysOfWeek = null;
            DayType[] dayTypes = null;
            RoutePoint[] directWayPoints = null;
            RoutePoint[] backWayPoints = null;

            JsonElement daysOfWeekElement = tripObj.get("days_of_week");

            if (daysOfWeekElement != null && !daysOfWeekElement.isJsonNull() && daysOfWeekElement.isJsonArray()) {
                daysOfWeek = parseDaysOfWeek((JsonArray) daysOfWeekElement);
            }

            JsonElement dayTypesElement = tripObj.get("work_day_types");

            if (dayTypesElement != null && !dayTypesElement.isJsonNull() && dayTypesElement.isJsonArray()) {
                dayTypes = parseDayTypes((JsonArray) dayTypesElement);
            }

            JsonElement directWayElement = tripObj.get("direct_way");

            if (directWayElement != null && !directWayElement.isJsonNull() && directWayElement.isJsonArray()) {
                directWayPoints = parseRoutePoints((JsonArray) directWayElement);
            }

            JsonElement backWayElement = tripObj.get("back_way");

            if (backWayElement != null && !backWayElement.isJsonNull() && backWayElement.isJsonArray()) {
                backWayPoints = parseRoutePoints((JsonArray) backWayElement);
            }

            Trip tripInfo = new Trip(
                    daysOfWeek,
                    dayTypes,
                    directWayPoints,
                    backWayPoints
            );

            tripsList.add(tripInfo);
        }

        if (!tripsList.isEmpty()) {
            trips = new Trip[tripsList.size()];
            tripsList.toArray(trips);
        }

        return trips;
    }
}
