/*
 * Performs the road-event API calls through the ObsavanApiClient singleton: creating one event,
 * fetching the list of event types, and fetching the list of events. Each call first checks the
 * HTTP result and then the body's "code" field, and reads "data" only when the code is 0. List
 * payloads are deserialized into response models and then converted into RoadEventType or
 * RoadEvent objects. Converting an event looks up its type in RoadEventsRepository, so the
 * repository should hold the types before events are converted.
 */
package com.zenrenix.obsavan.provider.road_events_provider.internal;

import android.text.TextUtils;

import api.client.ObsavanApiClient;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.zenrenix.obsavan.provider.auth_provider.internal.AuthCooldownHelper;
import com.zenrenix.obsavan.provider.road_events_provider.models.RoadEvent;
import com.zenrenix.obsavan.provider.road_events_provider.models.RoadEventCreateRequest;
import com.zenrenix.obsavan.provider.road_events_provider.models.RoadEventResponse;
import com.zenrenix.obsavan.provider.road_events_provider.models.RoadEventType;
import com.zenrenix.obsavan.provider.road_events_provider.models.RoadEventTypeResponse;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

import security.WrongAuthTokenException;

public abstract class RoadEventsLoader
{
    /**
     * Validation in RoadEventsHelper.toJsonObject runs before any network call, so an invalid
     * request throws IllegalArgumentException without contacting the server. The method either
     * returns true or throws; it never returns false.
     */
    public static boolean createRoadEvent(RoadEventCreateRequest event, String authToken, String vtmKey) throws IOException
    {
        JsonObject rawData_ = RoadEventsHelper.toJsonObject(event);

        Response<JsonObject> response_ = ObsavanApiClient.getInstance().createRoadEvent(authToken, vtmKey, rawData_);
        // A null response or a non-2xx HTTP status is reported as IOException before the body is
        // read.
        if (response_ == null || !response_.isSuccessful()){
            throw new IOException("unsuccessful request");
        }


        JsonObject body_ = response_.body();
        if (body_ == null){
            throw new IOException("request body = null");
        }


        // Server codes map to distinct exceptions. Code 187 becomes AccountBlockedException. Codes
        // 127 and 128 each become IllegalStateException with its own message. Any other non-zero
        // code becomes IOException.
        int errorCode_ = body_.get("code").getAsInt();
        if (errorCode_ == 187)
        {
            throw new AuthCooldownHelper.AccountBlockedException();
        }
        if (errorCode_ == 127)
        {
            throw new IllegalStateException("road events not used");
        }
        if (errorCode_ == 128)
        {
            throw new IllegalStateException("road type not found");
        }
        if (errorCode_ != 0)
        {
            throw new IOException("unsuccessful request");
        }


        return true;
    }

    public static List<RoadEventType> getRoadEventTypes(String authToken, String vtmKey) throws IOException
    {
        // Unlike createRoadEvent, the list calls reject a null or empty token up front with
        // IllegalArgumentException; vtmKey is passed through without a check.
        if (TextUtils.isEmpty(authToken)){
            throw new IllegalArgumentException("authorized users only");
        }


        Response<JsonObject> response_ = ObsavanApiClient.getInstance().getRoadEventTypes(authToken, vtmKey);
        if (response_ == null || !response_.isSuccessful())
        {
            throw new IOException("unsuccessful request");
        }


        JsonObject rawData_ = response_.body();
        if (rawData_ == null){
            throw new IOException("request body = null");
        }


        int errorCode_ = rawData_.get("code").getAsInt();
        if (errorCode_ == 187)
        {
            throw new AuthCooldownHelper.AccountBlockedException();
        }
        if (errorCode_ != 0)
        {
            throw new IOException("unsuccessful request");
        }


        // Expected shape is {"code":0,"data":{"road_event_types":[...]}}. An error from reading a
        // missing key or a wrong type here is not caught in this method.
        JsonObject data_ = rawData_.get("data").getAsJsonObject();
        JsonArray eventTypesRaw_ = data_.get("road_event_types").getAsJsonArray();


        // Transient, static and final fields are excluded from the mapping, so only the plain
        // instance fields of the response model are filled from the JSON.
        GsonBuilder gsonBuilder = new GsonBuilder().excludeFieldsWithModifiers(Modifier.TRANSIENT, Modifier.STATIC, Modifier.FINAL);
        Gson gson = gsonBuilder.create();
        Type eventTypesType = new TypeToken<ArrayList<RoadEventTypeResponse>>() {}.getType();
        ArrayList<RoadEventTypeResponse> eventTypes_ = gson.fromJson(eventTypesRaw_, eventTypesType);


        // Null items in the parsed array are skipped during conversion.
        return toRoadEventTypes(eventTypes_);
    }

    public static List<RoadEvent> getRoadEvents(String authToken, String vtmKey) throws IOException
    {
        if (TextUtils.isEmpty(authToken)){
            throw new IllegalArgumentException("authorized users only");
        }


        Response<JsonObject> response_ = ObsavanApiClient.getInstance().getRoadEvents(authToken, vtmKey);
        if (response_ == null || !response_.isSuccessful())
        {
            throw new IOException("unsuccessful request");
        }


        JsonObject rawData_ = response_.body();
        if (rawData_ == null){
            throw new IOException("request body = null");
        }


        int errorCode_ = rawData_.get("code").getAsInt();
        if (errorCode_ == 187)
        {
            throw new AuthCooldownHelper.AccountBlockedException();
        }
        // Only this call also checks for a rejected auth token. It throws WrongAuthTokenException
        // after the 187 check and before the generic non-zero check.
        if (WrongAuthTokenException.isWrongAuthToken(errorCode_))
        {
            throw new WrongAuthTokenException();
        }
        if (errorCode_ != 0)
        {
            throw new IOException("unsuccessful request");
        }


        JsonObject data_ = rawData_.get("data").getAsJsonObject();
        JsonArray eventsRaw_ = data_.get("road_events").getAsJsonArray();


        GsonBuilder gsonBuilder = new GsonBuilder().excludeFieldsWithModifiers(Modifier.TRANSIENT, Modifier.STATIC, Modifier.FINAL);
        Gson gson = gsonBuilder.create();
        Type eventsType = new TypeToken<ArrayList<RoadEventResponse>>() {}.getType();
        ArrayList<RoadEventResponse> events_ = gson.fromJson(eventsRaw_, eventsType);


        return toRoadEvents(events_);
    }

    /**
     * Null or empty input yields an empty list, never null. Each non-null response becomes one
     * RoadEvent, so three items of which one is null give two events.
     */
    public static List<RoadEvent> toRoadEvents(ArrayList<RoadEventResponse> responses)
    {
        List<RoadEvent> events_ = new ArrayList<>();
        if (responses == null || responses.isEmpty()){
            return events_;
        }


        for (RoadEventResponse nextResponse : responses)
        {
            if (nextResponse != null){
                events_.add(new RoadEvent(nextResponse));
            }
        }

        return events_;
    }

    /**
     * Works like toRoadEvents but for types: null or empty input gives an empty list, and null
     * items are skipped.
     */
    public static List<RoadEventType> toRoadEventTypes(ArrayList<RoadEventTypeResponse> responses)
    {
        List<RoadEventType> types_ = new ArrayList<>();
        if (responses == null || responses.isEmpty()){
            return types_;
        }


        for (RoadEventTypeResponse nextResponse : responses)
        {
            if (nextResponse != null){
                types_.add(new RoadEventType(nextResponse));
            }
        }

        return types_;
    }
}
