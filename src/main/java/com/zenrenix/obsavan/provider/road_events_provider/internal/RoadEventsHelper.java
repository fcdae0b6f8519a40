/*
 * Validates a road-event creation request against the event types currently held in
 * RoadEventsRepository, and turns it into a Gson JsonObject for the API. It also narrows a list of
 * road events to those whose time window covers the present moment. Both methods are static and
 * read shared singletons, the repository and OrderTimeManager, so their results depend on what
 * those hold at call time.
 */
package com.zenrenix.obsavan.provider.road_events_provider.internal;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.zenrenix.obsavan.provider.road_events_provider.models.RoadEvent;
import com.zenrenix.obsavan.provider.road_events_provider.models.RoadEventCreateRequest;
import com.zenrenix.obsavan.provider.road_events_provider.models.RoadEventType;
import com.zenrenix.obsavan.utils.DateTimeHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import logging.ErrorLogger;

import app.ordertime.OrderTimeManager;

import crew.gps.RoadEventsRepository;

public abstract class RoadEventsHelper
{
    /**
     * Checks run in this order: a null request, then a missing or empty type list, then a type id
     * that is not among the known types, then zero coordinates. Each failure throws
     * IllegalArgumentException, so event types must already be in the repository before a request
     * can pass.
     */
    public static JsonObject toJsonObject(RoadEventCreateRequest request)
    {
        if (request == null){
            throw new IllegalArgumentException("object for creating road event is null");
        }

        List<RoadEventType> eventTypes_ = RoadEventsRepository.getInstance().getEventTypes();

        if (eventTypes_ == null || eventTypes_.isEmpty()){
            throw new IllegalArgumentException("event types list error");
        }


        if (!isTypePresent(eventTypes_, request)){
            throw new IllegalArgumentException("event types list error");
        }


        if (!request.withCoordinates()) {
            throw new IllegalArgumentException("event coordinates not exists");
        }


        // Gson writes the request with its @SerializedName keys, and the text is parsed back so
        // the caller receives a JsonObject rather than a string.
        String rawData_ = new Gson().toJson(request);

        try
        {
            return (JsonObject) JsonParser.parseString(rawData_);
        }
        catch (JsonParseException error)
        {
            // A parse failure is logged and rethrown as IllegalStateException, which keeps it
            // apart from the validation errors above.
            ErrorLogger.getInstance().logError(error);
            throw new IllegalStateException("road event param error");
        }
    }

    private static boolean isTypePresent(@NonNull List<RoadEventType> types, @NonNull RoadEventCreateRequest request)
    {
        for (RoadEventType nextType : types)
        {
            if (nextType == null){
                continue;
            }

            // Ids are compared as longs, so a request still holding the default -1 matches only a
            // type whose id is -1.
            if (nextType.getId() == request.getTypeId()){
                return true;
            }
        }

        return false;
    }

    /**
     * Returns a new list and leaves the input untouched; null entries are dropped.
     */
    public static List<RoadEvent> filterActive(@NonNull List<RoadEvent> events)
    {
        List<RoadEvent> activeEvents_ = new ArrayList<>();
        if (events.isEmpty()){
            return activeEvents_;
        }


        for (RoadEvent nextEvent : events)
        {
            if (nextEvent == null){
                continue;
            }

            // The current time is recomputed for each event: it is converted by
            // OrderTimeManager.toLocalTime and then checked against that event's start and finish
            // times.
            if (DateTimeHelper.isBetween(OrderTimeManager.getInstance().toLocalTime(new Date()),
                    nextEvent.getStartTime(), nextEvent.getFinishTime())){
                activeEvents_.add(nextEvent);
            }
        }

        return activeEvents_;
    }
}
