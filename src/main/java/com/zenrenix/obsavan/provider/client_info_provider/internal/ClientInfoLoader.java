/*
 * Runs blocking client-profile calls through the ObsavanApiClient singleton: account history,
 * photos, achievements, the client list, employee and family account changes, and profile updates.
 * Each method first validates its arguments and throws IllegalStateException or
 * IllegalArgumentException before any request. It then needs a successful HTTP response with a
 * non-null JsonObject body and reads that body's integer "code". Code 0 means success and "data"
 * is parsed, 187 throws AccountBlockedException, and the other codes map per method to false, a
 * fallback, or an exception. Every unhandled path ends in IOException "common request error".
 * Parsing Gson instances skip final, static and transient fields, so final fields of the model
 * classes are never filled from JSON.
 */
package com.zenrenix.obsavan.provider.client_info_provider.internal;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.zenrenix.obsavan.provider.auth_provider.internal.AuthCooldownHelper;
import com.zenrenix.obsavan.provider.client_info_provider.models.AccountHistoryItem;
import com.zenrenix.obsavan.provider.client_info_provider.models.Achievement;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientPhoto;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import api.client.ObsavanApiClient;

import app.vtm.selection.VtmCityManager;

import config.AuthManager;

import logging.ErrorLogger;

import retrofit2.Response;

public abstract class ClientInfoLoader {
  /**
   * Needs a logged-in session and a selected vtm key. limit, offset and time may be zero but not
   * negative: limit 20, offset 0, time 0 passes. All four values are sent to the server as
   * strings.
   */
  public static ArrayList getAccountHistory(
          AccountHistoryItem.AccountKind accountKind,
          int limit,
          int offset,
          int time)
          throws IOException {

    // Checked before the phone is read so an unauthenticated session fails with
    // IllegalStateException rather than the empty-token error below.
    if (!AuthManager.getInstance().hasStoredPhone()) {
      throw new IllegalStateException("unauthorized access");
    }

    // The stored phone is used as the auth token for the request.
    final String authToken = AuthManager.getInstance().getStoredPhone();
    if (authToken == null || authToken.isEmpty()) {
      throw new IllegalArgumentException("auth token cannot be empty");
    }

    final String vtmKey = VtmCityManager.getInstance().getSelectedVtmKey();
    if (vtmKey == null || vtmKey.isEmpty()) {
      throw new IllegalArgumentException("vtm key cannot be empty");
    }

    if (limit < 0) {
      throw new IllegalArgumentException("param incorrect");
    }

    if (time < 0) {
      throw new IllegalArgumentException("param incorrect");
    }

    if (offset < 0) {
      throw new IllegalArgumentException("param incorrect");
    }

    if (accountKind == null) {
      throw new IllegalArgumentException("param incorrect");
    }

    ObsavanApiClient api = ObsavanApiClient.getInstance();
    Response response = api.getAccountOperationsHistory(
            authToken,
            String.valueOf(accountKind.getAccountKind()),
            String.valueOf(limit),
            String.valueOf(offset),
            String.valueOf(time),
            vtmKey);

    if (response != null && response.isSuccessful()) {
      JsonObject json = (JsonObject) response.body();
      if (json == null) {
        throw new IOException("common request error");
      }
      int code = json.get("code").getAsInt();

      if (code == 0) {
        JsonObject jsonData = json.get("data").getAsJsonObject();
        JsonArray jsonAchievements = jsonData.get("account_operations").getAsJsonArray();
        Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.STATIC, Modifier.TRANSIENT).create();
        return gson.fromJson(jsonAchievements, new TypeToken<ArrayList<AccountHistoryItem>>() {
        }.getType());
      } else if (code == 187) {
        throw new AuthCooldownHelper.AccountBlockedException();
      }
    }

    throw new IOException("common request error");
  }

  /**
   * Codes 207 and 208 are raised as plain Exceptions whose message is the code itself, so callers
   * tell them apart by getMessage. Any other failure, including 187, ends as IOException.
   */
  public static ClientPhoto getClientPhoto(int clientId) throws Exception {
    final String authToken = AuthManager.getInstance().getStoredPhone();
    if (TextUtils.isEmpty(authToken)) {
      throw new IllegalStateException("auth token cannot be empty");
    }

    if (clientId <= 0) {
      throw new IllegalStateException("param incorrect");
    }

    ObsavanApiClient api = ObsavanApiClient.getInstance();
    Response response = api.getClientPhoto(authToken, clientId);

    if (response != null && response.isSuccessful()) {
      JsonObject json = (JsonObject) response.body();
      if (json == null) {
        throw new IOException("common request error");
      }
      int code = json.get("code").getAsInt();

      if (code == 0) {
        JsonObject jsonData = json.get("data").getAsJsonObject();
        Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.STATIC, Modifier.TRANSIENT).create();
        return gson.fromJson(jsonData, ClientPhoto.class);
      } else if (code == 207) {
        throw new Exception(String.valueOf(207));
      } else if (code == 208) {
        throw new Exception(String.valueOf(208));
      }
    }

    throw new IOException("common request error");
  }

  /**
   * Sends the given employee change JSON and returns data.employee_id on code 0. Except for 187,
   * every nonzero code becomes an IOException whose message is that code: code 5 gives "5".
   */
  public static int getEmployeeId(String authToken, JsonObject jsonRequest) throws IOException {
    if (TextUtils.isEmpty(authToken)) {
      throw new IllegalStateException("auth token cannot be empty");
    }

    if (jsonRequest == null) {
      throw new IllegalStateException("param incorrect");
    }

    ObsavanApiClient api = ObsavanApiClient.getInstance();
    Response response = api.changeEmployee(authToken, jsonRequest);

    if (response != null && response.isSuccessful()) {
      JsonObject json = (JsonObject) response.body();
      if (json == null) {
        throw new IOException("common request error");
      }

      int code = json.get("code").getAsInt();

      if (code == 0) {
        JsonObject jsonData = json.get("data").getAsJsonObject();
        return jsonData.get("employee_id").getAsInt();
      } else if (code == 187) {
        throw new AuthCooldownHelper.AccountBlockedException();
      } else {
        throw new IOException(String.valueOf(code));
      }
    }

    throw new IOException("common request error");
  }

  /**
   * A parse failure on code 0 is logged, not rethrown, and control falls through to the same
   * IOException as a network failure. Callers cannot tell a malformed list from a failed request.
   */
  public static List getClientAchievements(
      String authToken,
      int clientId) throws IOException {

    if (TextUtils.isEmpty(authToken)) {
      throw new IllegalStateException("auth token cannot be empty");
    }

    if (clientId <= 0) {
      throw new IllegalStateException("param incorrect");
    }

    ObsavanApiClient api = ObsavanApiClient.getInstance();
    Response response = api.getAchievements(authToken, clientId);

    if (response != null && response.isSuccessful()) {
      JsonObject json = (JsonObject) response.body();
      if (json == null) {
        throw new IOException("common request error");
      }
      int code = json.get("code").getAsInt();

      if (code == 0) {
        try {
          JsonObject jsonData = json.get("data").getAsJsonObject();
          JsonArray jsonAchievements = jsonData.get("achievements").getAsJsonArray();
          Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.STATIC, Modifier.TRANSIENT).create();
          return gson.fromJson(jsonAchievements, new TypeToken<ArrayList<Achievement>>() {
          }.getType());
        } catch (Exception e) {
          ErrorLogger.getInstance().logException(e);
        }
      } else if (code == 187) {
        throw new AuthCooldownHelper.AccountBlockedException();
      }
    }

    throw new IOException("common request error");
  }

  /**
   * Unlike getAccountHistory, time must be strictly positive. limit is not checked and is passed
   * to the server as given.
   */
  public static List getClientAchievementsPage(
      String authToken,
      int clientId,
      int time,
      int limit) throws IOException {

    if (TextUtils.isEmpty(authToken)) {
      throw new IllegalStateException("auth token cannot be empty");
    }

    if (clientId <= 0) {
      throw new IllegalStateException("param incorrect");
    }

    if (time <= 0) {
      throw new IllegalStateException("param incorrect");
    }

    ObsavanApiClient api = ObsavanApiClient.getInstance();
    Response response = api.getAchievementHistory(authToken, clientId, time, limit);

    if (response != null && response.isSuccessful()) {
      JsonObject json = (JsonObject) response.body();
      if (json == null) {
        throw new IOException("common request error");
      }
      int code = json.get("code").getAsInt();

      if (code == 0) {
        try {
          JsonObject jsonData = json.get("data").getAsJsonObject();
          JsonArray jsonAchievements = jsonData.get("achievements").getAsJsonArray();
          Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.STATIC, Modifier.TRANSIENT).create();
          return gson.fromJson(jsonAchievements, new TypeToken<ArrayList<Achievement>>() {
          }.getType());
        } catch (Exception e) {
          ErrorLogger.getInstance().logException(e);
        }
      } else if (code == 187) {
        throw new AuthCooldownHelper.AccountBlockedException();
      }
    }

    throw new IOException("common request error");
  }

  /**
   * Does not check authToken itself. Code 110 is treated as success with a one-element list
   * holding a default individual client, so callers always get at least one entry on that path.
   */
  public static List getClients(String authToken) throws IOException {
    ObsavanApiClient api = ObsavanApiClient.getInstance();
    Response response = api.getClientInfo(authToken);

    if (response != null && response.isSuccessful()) {
      JsonObject json = (JsonObject) response.body();
      if (json == null) {
        throw new IOException("common request error");
      }
      int code = json.get("code").getAsInt();

      if (code == 0) {
        JsonObject jsonData = json.get("data").getAsJsonObject();
        JsonArray jsonClients = jsonData.get("clients").getAsJsonArray();
        Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.STATIC, Modifier.TRANSIENT).create();
        return gson.fromJson(jsonClients, new TypeToken<ArrayList<ClientInfo>>() {
        }.getType());
      } else if (code == 187) {
        throw new AuthCooldownHelper.AccountBlockedException();
      } else if (code == 110) {
        // Double-brace initialisation creates an anonymous ArrayList subclass holding just that
        // one default client.
        return new ArrayList() {{
          add(createDefaultClientInfo());
        }};
      }
    }

    throw new IOException("common request error");
  }

  /**
   * Parses the same way as getClients, but code 100 additionally yields an empty list instead of
   * an IOException. Changes to the shared parsing should be made in both methods.
   */
  public static List getClientsOrEmpty(String authToken) throws IOException {
    ObsavanApiClient api = ObsavanApiClient.getInstance();
    Response response = api.getClientInfo(authToken);

    if (response != null && response.isSuccessful()) {
      JsonObject json = (JsonObject) response.body();
      if (json == null) {
        throw new IOException("common request error");
      }
      int code = json.get("code").getAsInt();

      if (code == 0) {
        JsonObject jsonData = json.get("data").getAsJsonObject();
        JsonArray jsonClients = jsonData.get("clients").getAsJsonArray();
        Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.STATIC, Modifier.TRANSIENT).create();
        return gson.fromJson(jsonClients, new TypeToken<ArrayList<ClientInfo>>() {
        }.getType());
      } else if (code == 187) {
        throw new AuthCooldownHelper.AccountBlockedException();
      } else if (code == 110) {
        return new ArrayList() {{
          add(createDefaultClientInfo());
        }};
      } else if (code == 100) {
        return new ArrayList();
      }
    }

    throw new IOException("common request error");
  }

  /**
   * The default client type is decided in one place by delegating to createIndividualClientInfo.
   */
  public static ClientInfo createDefaultClientInfo() {
    return createIndividualClientInfo();
  }

  public static ClientInfo createIndividualClientInfo() {
    ClientInfo client = new ClientInfo();
    client.setClientType("individual");
    return client;
  }

  /**
   * Posts family account options. Code 0 returns true and 187 throws, while any other server code
   * returns false rather than throwing. Only transport or HTTP failures and a null body raise
   * IOException.
   */
  public static boolean sendClientRequest(String authToken, JsonObject jsonRequest) throws IOException {
    ObsavanApiClient api;
    Response response;
    if (TextUtils.isEmpty(authToken)) {
      throw new IllegalStateException("auth token cannot be empty");
    }

    if (jsonRequest == null) {
      throw new IllegalStateException("param incorrect");
    }

    api = ObsavanApiClient.getInstance();
    response = api.setFamilyAccountOptions(authToken, jsonRequest);

    if (response != null && response.isSuccessful()) {
      JsonObject json = (JsonObject) response.body();
      if (json == null) {
        throw new IOException("common request error");
      }

      int code = json.get("code").getAsInt();

      if (code == 0) {
        return true;
      } else if (code == 187) {
        throw new AuthCooldownHelper.AccountBlockedException();
      } else {
        return false;
      }
    }

    throw new IOException("common request error");
  }

  /**
   * Code 152 is escalated to IOException with message "152", while every other nonzero code except
   * 187 just returns false.
   */
  public static boolean updateClient(
      String authToken,
      String vtmKey,
      JsonObject clientUpdateParam) throws IOException {

    if (TextUtils.isEmpty(authToken)) {
      throw new IllegalStateException("auth token cannot be empty");
    }

    if (TextUtils.isEmpty(vtmKey)) {
      throw new IllegalStateException("vtm key cannot be empty");
    }

    if (clientUpdateParam == null || clientUpdateParam.isJsonNull() || !clientUpdateParam.isJsonObject()) {
      throw new IllegalStateException("client update param error");
    }

    ObsavanApiClient api = ObsavanApiClient.getInstance();
    Response response = api.updateClientInfo(authToken, vtmKey, clientUpdateParam);

    if (response != null && response.isSuccessful()) {
      JsonObject json = (JsonObject) response.body();
      if (json == null) {
        throw new IOException("common request error");
      }
      int code = json.get("code").getAsInt();

      if (code == 0) {
        return true;
      } else if (code == 187) {
        throw new AuthCooldownHelper.AccountBlockedException();
      } else if (code == 152) {
        throw new IOException(String.valueOf(152));
      } else {
        return false;
      }
    }

    throw new IOException("common request error");
  }

  /**
   * An invalid photo is accepted only when unauthSnapEnabled is true. from_client_id is added only
   * for a positive id and client_photo_time only when non-empty. With id 0 and time "", the JSON
   * holds just client_photo and client_photo_hash.
   */
  public static JsonObject buildClientPhotoJson(ClientPhoto clientPhoto, boolean unauthSnapEnabled) {
    if (clientPhoto == null || (!clientPhoto.isValid() && !unauthSnapEnabled)) {
      throw new IllegalStateException("param incorrect");
    }

    JsonObject json = null;
    try {
      json = new JsonObject();

      json.addProperty("client_photo", clientPhoto.getClientPhoto());
      json.addProperty("client_photo_hash", clientPhoto.getClientPhotoHash());
      if (clientPhoto.getClientId() > 0) {
        json.addProperty("from_client_id", clientPhoto.getClientId());
      }
      if (clientPhoto.getClientPhotoTime() != null && !clientPhoto.getClientPhotoTime().isEmpty()) {
        json.addProperty("client_photo_time", clientPhoto.getClientPhotoTime());
      }
    } catch (JsonSyntaxException e) {
      // Returning null here makes uploadClientPhoto report a parameter error.
      ErrorLogger.getInstance().logException(e);
      json = null;
    }

    return json;
  }

  /**
   * Builds and checks the body before the auth token, so a bad photo fails first. Code 110 is
   * reported with message "207", the same as 207 itself. 208 and 209 keep their own codes, and 187
   * is not special-cased, so it ends as IOException.
   */
  public static boolean uploadClientPhoto(ClientPhoto clientPhoto, boolean unauthSnapEnabled) throws Exception {

    JsonObject jsonRequest = buildClientPhotoJson(clientPhoto, unauthSnapEnabled);
    if (jsonRequest == null) {
      throw new IllegalStateException("param incorrect");
    }

    final String authToken = AuthManager.getInstance().getStoredPhone();
    if (TextUtils.isEmpty(authToken)) {
      throw new IllegalStateException("auth token cannot be empty");
    }

    ObsavanApiClient api = ObsavanApiClient.getInstance();
    Response response = api.sendClientPhoto(authToken, jsonRequest);

    if (response != null && response.isSuccessful()) {
      JsonObject json = (JsonObject) response.body();
      if (json == null) {
        throw new IOException("common request error");
      }
      int code = json.get("code").getAsInt();

      if (code == 0) {
        return true;
      } else if (code == 110) {
        throw new Exception(String.valueOf(207));
      } else if (code == 207) {
        throw new Exception(String.valueOf(207));
      } else if (code == 208) {
        throw new Exception(String.valueOf(208));
      } else if (code == 209) {
        throw new Exception(String.valueOf(209));
      }
    }

    throw new IOException("common request error");
  }
}
