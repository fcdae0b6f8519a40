/*
 * Reverse-geocodes a longitude and latitude through AllaLinClient and parses the reply with this
 * class's own GisResponseParser. A missing, empty or unsuccessful response is logged and becomes
 * null, which parseAddresses turns into an empty list. searchAddresses then returns a fresh
 * ArrayList copy of the parsed addresses.
 */
package app.geocoding2;

import com.google.gson.JsonObject;
import com.zenrenix.obsavan.provider.geocoding_provider.models.SuggestedAddress;

import java.util.ArrayList;

import app.allalin.AllaLinClient;
import logging.ErrorLogger;

import retrofit2.Response;

/**
 * Выполняет запрос к 2gis и разбирает ответ
 * <p>
 * Включает собой client, parser
 */
public abstract class GisSearchClient {
  public static final GisResponseParser parser = new GisResponseParser();

  public static ArrayList<SuggestedAddress> searchAddresses(String fields, String lon, String lat, String types, String lang, String radius, String page_size) {
    JsonObject response = requestJson(fields, lon, lat, types, lang, radius, page_size);
    return new ArrayList<>(parser.parseAddresses(response));
  }


  public static JsonObject requestJson(String fields, String lon, String lat, String types, String lang, String radius, String page_size)
  {
    Response<JsonObject> result = AllaLinClient.getInstance().
            reverseGeocode(fields, lon, lat, types, lang, radius, page_size);
    // The body is checked before isSuccessful, and both failures produce the same log message.
    if (result == null || result.body() == null || !result.isSuccessful()) {
      ErrorLogger.getInstance().logError(GisSearchClient.class, "DOUBLE_GIS_API",
              "response или response.body null");
      return null;
    }
    return result.body();
  }

}
