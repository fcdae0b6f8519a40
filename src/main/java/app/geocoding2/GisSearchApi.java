/*
 * Runs a forward geocoding search through AllaLinClient and parses the JSON with a shared
 * GisResponseParser. requestJson returns null for a missing, empty or unsuccessful response, and
 * parseAddresses turns that into an empty list. getCurrentCoordinates builds a
 * "longitude,latitude" string from the last known device location, falls back to the selected
 * city's circle, and returns null when neither has usable coordinates.
 */
package app.geocoding2;

import android.location.Location;

import com.google.gson.JsonObject;
import com.zenrenix.obsavan.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.CityInfo;

import java.util.ArrayList;

import app.allalin.AllaLinClient;
import app.location.LocationStore;
import app.vtm.selection.VtmCityManager;
import logging.ErrorLogger;

import retrofit2.Response;

/**
 * Выполняет запрос к 2gis и разбирает ответ
 * <p>
 * Включает собой client, parser
 */
public abstract class GisSearchApi {
  /**
   * The parser holds no instance fields, so one static instance serves every call.
   */
  public static final GisResponseParser parser = new GisResponseParser();

  public static ArrayList<SuggestedAddress> searchAddresses(
          String fields, String search, Integer pageSize, String suggestApi, String viewpoint1, String viewpoint2,
          String types, String search_context, String locale, String sort, String after, String location,
          String page, String authKey) {
    JsonObject response = requestJson(fields, search, pageSize, suggestApi, viewpoint1, viewpoint2, types, search_context, locale, sort, after, location, page, authKey);
    return parser.parseAddresses(response);
  }

  public static JsonObject requestJson(
          String fields, String search, Integer pageSize, String suggestApi, String viewpoint1, String viewpoint2,
          String types, String search_context, String locale, String sort, String after, String location, String page, String authKey) {
    Response<JsonObject> result = AllaLinClient.getInstance().
            forwardGeocode(fields, search, pageSize, suggestApi, viewpoint1, viewpoint2, types, search_context, locale, sort, after, location, page, authKey);
    // Checks run in order: no response, then an empty body, then a status outside 2xx. All three
    // are logged with the same message and give null.
    if (result == null || result.body() == null || !result.isSuccessful()) {
      ErrorLogger.getInstance().logError(GisSearchApi.class, "DOUBLE_GIS_API",
              "response или response.body null");
      return null;
    }
    return result.body();
  }

  public static String getCurrentCoordinates() {
    Location location = LocationStore.getInstance().getLocation();
    // A location is rejected when either coordinate is exactly 0.0, and the city circle uses the
    // same rule. Example: latitude 55.75 and longitude 37.62 give "37.62,55.75", longitude first.
    if (location != null && !(location.getLatitude() == 0.0 || location.getLongitude() == 0.0)) {
      return location.getLongitude() + "," + location.getLatitude();
    } else {
      CityInfo city = VtmCityManager.getInstance().getSelectedCity();
      if (city != null) {
        CityInfo.CityCircle cityCircle = city.getCityCircle();
        if (cityCircle != null
                && !(cityCircle.getLatitude() == 0.0 || cityCircle.getLongitude() == 0.0)) {
          return cityCircle.getLongitude() + "," + cityCircle.getLatitude();
        }
      }
    }
    return null;
  }

}
