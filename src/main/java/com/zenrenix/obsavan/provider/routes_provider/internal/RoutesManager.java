/*
 * Downloads route data for the selected city from the API: stops, the route structure, the routes
 * version number and work-calendar day types. Each method repeats the same guards first: it takes
 * the phone stored by AuthManager as the auth token, the virtual services group key from string
 * resources, and the selected VTM key. It then sends the request and reads the body's "code"
 * field. Code 0 yields parsed data; every other outcome throws, and caught parse errors are logged
 * first. Results are returned to the caller, and none of these methods writes to RoutesCache.
 */
package com.zenrenix.obsavan.provider.routes_provider.internal;

import api.client.ObsavanApiClient;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.provider.auth_provider.internal.AuthCooldownHelper;
import com.zenrenix.obsavan.provider.routes_provider.models.DayType;
import com.zenrenix.obsavan.provider.routes_provider.models.Stop;
import com.zenrenix.obsavan.provider.routes_provider.models.wrappers.RouteWrapper;

import config.AuthManager;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import logging.ErrorLogger;

import retrofit2.Response;

import routes.RouteParser;

import app.vtm.selection.VtmCityManager;

public class RoutesManager
{
    /**
     * A public parser owned by this instance. loadRoute hands it the "data" object and returns the
     * RouteWrapper it produces.
     */
    public final RouteParser routeCache = new RouteParser();


    public List<Stop> loadStops() throws IOException
    {
        // The stored phone value is what the API receives as the auth token. A null or empty value
        // stops the call with IllegalArgumentException before any request is made.
        String authToken_ = AuthManager.getInstance().getStoredPhone();
        if (authToken_ == null || authToken_.isEmpty()){
            throw new IllegalArgumentException("authToken cannot be null");
        }

        // Android's getString does not return null, so only emptiness is checked for the group
        // key.
        String routesVirtualGroupKey_ = ObsavanApplication.getApplication()
                .getString(R.string.virtual_services_list_key);
        if (routesVirtualGroupKey_.isEmpty()){
            throw new IllegalArgumentException("group key cannot be null");
        }

        String vtmKey_ = VtmCityManager.getInstance().getSelectedVtmKey();
        if (vtmKey_ == null || vtmKey_.isEmpty()){
            throw new IllegalArgumentException("VtmKey cannot be null");
        }


        Response<JsonObject> response_ = ObsavanApiClient.getInstance()
                .getRouteStops(authToken_, vtmKey_, routesVirtualGroupKey_);
        // Only a null response or a null body is rejected here. Retrofit gives a null body for
        // unsuccessful statuses, so those also end here as "request error".
        if (response_ == null || response_.body() == null){
            throw new IOException("request error");
        }


        JsonObject response_body_ = response_.body();
        try
        {
            // Code 187 becomes AccountBlockedException, and code 0 parses "route_stops". Any other
            // code throws IOException with the code as its message, for example "5", and the catch
            // below does not intercept that exception.
            int errorCode_ = response_body_.get("code").getAsInt();
            if (errorCode_ == 187)
            {
                throw new AuthCooldownHelper.AccountBlockedException();
            }

            if (errorCode_ == 0)
            {
                JsonObject data_ = response_body_.get("data").getAsJsonObject();

                JsonArray routeStops_ = data_.get("route_stops").getAsJsonArray();

                GsonBuilder gsonBuilder =
                        new GsonBuilder().excludeFieldsWithModifiers(Modifier.TRANSIENT, Modifier.STATIC, Modifier.FINAL);
                Gson gson = gsonBuilder.create();

                // Each JSON item maps straight to a Stop with transient, static and final fields
                // skipped. There is no further conversion and no null filtering.
                Type listType = new TypeToken<ArrayList<Stop>>(){}.getType();
                return gson.fromJson(routeStops_, listType);
            }
            else {
                throw new IOException(String.valueOf(errorCode_));
            }
        }
        catch (JsonParseException | IllegalStateException error_)
        {
            // Gson parse errors and IllegalStateException from shape mismatches, such as "data"
            // not being an object, are logged and then reported as the generic IOException below.
            ErrorLogger.getInstance().logError(error_);
        }

        // Reached only after a caught parse error, because every other path in the try either
        // returns or throws.
        throw new IOException("request error");
    }

    public RouteWrapper loadRoute() throws IOException
    {
        String authToken_ = AuthManager.getInstance().getStoredPhone();
        if (authToken_ == null || authToken_.isEmpty()){
            throw new IllegalArgumentException("authToken cannot be null");
        }


        String routesVirtualGroupKey_ = ObsavanApplication.getApplication()
                .getString(R.string.virtual_services_list_key);
        if (routesVirtualGroupKey_.isEmpty()){
            throw new IllegalArgumentException("group key cannot be null");
        }


        String vtmKey_ = VtmCityManager.getInstance().getSelectedVtmKey();
        if (vtmKey_ == null || vtmKey_.isEmpty()){
            throw new IllegalArgumentException("VtmKey cannot be null");
        }


        Response<JsonObject> response_ = ObsavanApiClient.getInstance()
                .getRoutes(authToken_, vtmKey_, routesVirtualGroupKey_);
        if (response_ == null || response_.body() == null){
            throw new IOException("request error");
        }


        JsonObject rawData_ = response_.body();
        try
        {
            // Non-zero codes other than 187 fall through the try and end as the generic "request
            // error" IOException, unlike loadStops, which puts the code in the message.
            int errorCode_ = rawData_.get("code").getAsInt();

            if (errorCode_ == 187)
            {
                throw new AuthCooldownHelper.AccountBlockedException();
            }
            if (errorCode_ == 0)
            {
                JsonObject routeData_ = rawData_.get("data").getAsJsonObject();

                // Parsing of the route structure is left to the RouteParser held in routeCache.
                return routeCache.parseRoute(routeData_);
            }
        }
        catch (JsonParseException | IllegalStateException error_)
        {
            ErrorLogger.getInstance().logError(error_);
        }

        throw new IOException("request error");
    }

    public int loadRoutesVersion() throws IOException
    {
        String authToken_ = AuthManager.getInstance().getStoredPhone();
        if (authToken_ == null || authToken_.isEmpty()){
            throw new IllegalArgumentException("authToken cannot be null");
        }


        String routesVirtualGroupKey_ = ObsavanApplication.getApplication()
                .getString(R.string.virtual_services_list_key);
        if (routesVirtualGroupKey_.isEmpty()){
            throw new IllegalArgumentException("group key cannot be null");
        }


        String vtmKey_ = VtmCityManager.getInstance().getSelectedVtmKey();
        if (vtmKey_ == null || vtmKey_.isEmpty()){
            throw new IllegalArgumentException("VtmKey cannot be null");
        }


        Response<JsonObject> response_ = ObsavanApiClient.getInstance()
                .getRoutesVersion(authToken_, vtmKey_, routesVirtualGroupKey_);
        if (response_ == null || response_.body() == null){
            throw new IOException("request error");
        }


        JsonObject response_body_ = response_.body();
        try
        {
            int errorCode_ = response_body_.get("code").getAsInt();
            if (errorCode_ == 187)
            {
                throw new AuthCooldownHelper.AccountBlockedException();
            }
            if (errorCode_ == 0)
            {
                JsonObject data_ = response_body_.get("data").getAsJsonObject();
                // Reads data.routes_version as an int, so {"code":0,"data":{"routes_version":42}}
                // returns 42.
                return data_.get("routes_version").getAsInt();
            }
        }
        catch (JsonParseException | IllegalStateException error_)
        {
            ErrorLogger.getInstance().logError(error_);
        }

        throw new IOException("request error");
    }

    public List<DayType> loadDayTypes() throws IOException
    {
        String authToken_ = AuthManager.getInstance().getStoredPhone();
        if (authToken_ == null || authToken_.isEmpty()) {
            throw new IllegalArgumentException("authToken cannot be null");
        }


        String routesVirtualGroupKey_ = ObsavanApplication.getApplication()
                .getString(R.string.virtual_services_list_key);
        if (routesVirtualGroupKey_.isEmpty()){
            throw new IllegalArgumentException("group key cannot be null");
        }


        String vtmKey_ = VtmCityManager.getInstance().getSelectedVtmKey();
        if (vtmKey_ == null || vtmKey_.isEmpty()){
            throw new IllegalArgumentException("VtmKey cannot be null");
        }


        // Day types come from the work-calendar endpoint. Codes are handled as in loadRoute, so
        // unknown non-zero codes end as the generic IOException.
        Response<JsonObject> response_ = ObsavanApiClient.getInstance()
                .getWorkCalendarDayTypes(authToken_, vtmKey_, routesVirtualGroupKey_);
        if (response_ == null || response_.body() == null){
            throw new IOException("request error");
        }


        JsonObject response_body_ = response_.body();
        try
        {
            int errorCode_ = response_body_.get("code").getAsInt();
            if (errorCode_ == 187)
            {
                throw new AuthCooldownHelper.AccountBlockedException();
            }
            if (errorCode_ == 0)
            {
                JsonObject data_ = response_body_.get("data").getAsJsonObject();
                // Reads data.work_calendar_day_types and maps each item straight to DayType with
                // the same Gson settings as loadStops.
                JsonArray dayTypes_ = data_.get("work_calendar_day_types").getAsJsonArray();

                GsonBuilder gsonBuilder =
                        new GsonBuilder().excludeFieldsWithModifiers(Modifier.TRANSIENT, Modifier.STATIC, Modifier.FINAL);
                Gson gson = gsonBuilder.create();
                Type listType = new TypeToken<ArrayList<DayType>>(){}.getType();
                return gson.fromJson(dayTypes_, listType);
            }
        }
        catch (JsonParseException | IllegalStateException error_)
        {
            ErrorLogger.getInstance().logError(error_);
        }

        throw new IOException("request error");
    }
}
