/*
 * Sends the client's new-address requests (create, update, delete and list) through
 * ObsavanApiClient and turns each reply into a result or an exception. Every public request method
 * follows the same path. It reads the value of AuthManager's getStoredPhone as the auth token and
 * validates its arguments. It then builds a JSON body with one of the build*Params helpers, sends
 * it, and maps the reply's integer "code" field. Code 0 means success, 187 raises
 * AccountBlockedException, the other listed codes raise IllegalStateException, and anything else
 * ends in IOException. The class keeps no fields, so calls do not depend on each other or on call
 * order.
 */
package com.zenrenix.obsavan.provider.new_addresses.internal;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.zenrenix.obsavan.provider.auth_provider.internal.AuthCooldownHelper;
import com.zenrenix.obsavan.provider.new_addresses.models.NewAddress;
import com.zenrenix.obsavan.provider.new_addresses.models.NewAddressContainer;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import api.client.ObsavanApiClient;
import config.AuthManager;
import logging.ErrorLogger;
import retrofit2.Response;

public class NewAddressNetworkManager {
    /**
     * Returns true only when the server answers code 0; every other outcome leaves by an
     * exception, so callers never see false.
     */
    public boolean addAddress(NewAddress address, int clientId)
            throws IOException {
        // The token is read again on each call, so a change stored in AuthManager takes effect on
        // the next request.
        String token = AuthManager.getInstance().getStoredPhone();

        if (token == null || token.isEmpty()) {
            throw new IllegalArgumentException("auth token cannot be empty");
        }

        // Because zero and negative ids are rejected here, buildAddParams always writes
        // "client_id" when it is reached from this method.
        if (clientId <= 0) {
            throw new IllegalArgumentException("client id cannot be equal 0");
        }

        if (address == null) {
            throw new IllegalArgumentException("address cannot be null");
        }

        JsonObject params = buildAddParams(address, clientId);

        if (params == null) {
            throw new IllegalArgumentException("common param error");
        }

        Response<JsonObject> response = ObsavanApiClient.getInstance()
                .createNewAddress(
                        token,
                        params
                );

        // A missing response or an empty body skips the switch and ends in the IOException at the
        // bottom.
        if (response != null && response.body() != null) {
            JsonObject jsonObject = response.body();

            try {
                int code = jsonObject.get("code")
                        .getAsInt();

                // Code 187 becomes an AccountBlockedException. Codes 191, 194 and 195 become
                // IllegalStateException with the code's digits as the message (for example "194"),
                // so callers can tell them apart only through getMessage().
                switch (code) {
                    case 0:
                        return true;
                    case 187:
                        throw new AuthCooldownHelper.AccountBlockedException();
                    case 191:
                        throw new IllegalStateException(
                                String.valueOf(
                                        191
                                )
                        );
                    case 194:
                        throw new IllegalStateException(
                                String.valueOf(
                                        194
                                )
                        );
                    case 195:
                        throw new IllegalStateException(
                                String.valueOf(
                                        195
                                )
                        );
                    // Any code without a case, such as 192 on this call, falls through to the
                    // final IOException.
                    default:
                        break;
                }
            } catch (JsonParseException e) {
                // A JsonParseException is logged and not rethrown, so the caller receives the
                // generic IOException instead.
                ErrorLogger.getInstance().logException(e);
            }
        }

        // Reached for a null response or body, for an unmapped code, or after a logged parse
        // failure.
        throw new IOException("request error");
    }

    /**
     * Returns null only for a null address. A clientId of 0 leaves out "client_id", while negative
     * ids are still written. "point" is added only when it is non-empty: a point of "" produces a
     * body without a "point" key. "lat" and "lon" are always written.
     */
    public final JsonObject buildAddParams(NewAddress address, int clientId) {
        if (address != null) {
            JsonObject params = new JsonObject();

            if (clientId != 0) {
                params.addProperty("client_id", clientId);
            }

            params.addProperty("city", address.getCity());
            params.addProperty("street", address.getStreet());
            params.addProperty("house", address.getHouse());

            if (address.getPoint() != null && !address.getPoint().isEmpty()) {
                params.addProperty("point", address.getPoint());
            }

            params.addProperty("lat", address.getLatitude());
            params.addProperty("lon", address.getLongitude());

            return params;
        }

        return null;
    }

    /**
     * Works like addAddress but takes no client id, and it also maps codes 192 and 193 to
     * IllegalStateException.
     */
    public boolean updateAddress(NewAddress address)
            throws IOException {
        // Same token source and checks as addAddress; a null or empty token stops the call before
        // any request is sent.
        String token = AuthManager.getInstance().getStoredPhone();

        if (token == null || token.isEmpty()) {
            throw new IllegalArgumentException("auth token cannot be empty");
        }

        if (address == null) {
            throw new IllegalArgumentException("address cannot be null");
        }

        JsonObject params = buildUpdateParams(address);

        if (params == null) {
            throw new IllegalArgumentException("common param error");
        }

        Response<JsonObject> response = ObsavanApiClient.getInstance()
                .updateNewAddress(
                        token,
                        params
                );

        if (response != null && response.body() != null) {
            JsonObject jsonObject = response.body();

            try {
                int code = jsonObject.get("code")
                        .getAsInt();

                // The mapped codes here are 187, 191, 192, 193, 194 and 195; any other non-zero
                // code ends in IOException.
                switch (code) {
                    case 0:
                        return true;
                    case 187:
                        throw new AuthCooldownHelper.AccountBlockedException();
                    case 191:
                        throw new IllegalStateException(
                                String.valueOf(
                                        191
                                )
                        );
                    case 192:
                        throw new IllegalStateException(
                                String.valueOf(
                                        192
                                )
                        );
                    case 193:
                        throw new IllegalStateException(
                                String.valueOf(
                                        193
                                )
                        );
                    case 194:
                        throw new IllegalStateException(
                                String.valueOf(
                                        194
                                )
                        );
                    case 195:
                        throw new IllegalStateException(
                                String.valueOf(
                                        195
                                )
                        );
                    default:
                        break;
                }
            } catch (JsonParseException e) {
                ErrorLogger.getInstance().logException(e);
            }
        }

        throw new IOException("request error");
    }

    /**
     * Sends only the address id. Codes 194 and 195 have no case here, so they end as IOException
     * rather than IllegalStateException.
     */
    public boolean deleteAddress(NewAddress address)
            throws IOException {
        String token = AuthManager.getInstance().getStoredPhone();

        if (token == null || token.isEmpty()) {
            throw new IllegalArgumentException("auth token cannot be empty");
        }

        if (address == null) {
            throw new IllegalArgumentException("address cannot be null");
        }

        JsonObject params = buildIdParams(address);

        if (params == null) {
            throw new IllegalArgumentException("common param error");
        }

        Response<JsonObject> response = ObsavanApiClient.getInstance()
                .deleteNewAddress(
                        token,
                        params
                );

        if (response != null && response.body() != null) {
            JsonObject jsonObject = response.body();

            try {
                int code = jsonObject.get("code")
                        .getAsInt();

                // Besides success, only 187, 191, 192 and 193 get their own exceptions on delete.
                switch (code) {
                    case 0:
                        return true;
                    case 187:
                        throw new AuthCooldownHelper.AccountBlockedException();
                    case 191:
                        throw new IllegalStateException(
                                String.valueOf(
                                        191
                                )
                        );
                    case 192:
                        throw new IllegalStateException(
                                String.valueOf(
                                        192
                                )
                        );
                    case 193:
                        throw new IllegalStateException(
                                String.valueOf(
                                        193
                                )
                        );
                    default:
                        break;
                }
            } catch (JsonParseException e) {
                ErrorLogger.getInstance().logException(e);
            }
        }

        throw new IOException("request error");
    }

    /**
     * Unlike buildAddParams, this always writes "point". Gson's addProperty stores a null string
     * as JSON null, so a missing point is sent explicitly instead of being left out.
     */
    public final JsonObject buildUpdateParams(NewAddress address) {
        if (address != null) {
            JsonObject params = new JsonObject();

            params.addProperty("new_address_id", address.getId());
            params.addProperty("city", address.getCity());
            params.addProperty("street", address.getStreet());
            params.addProperty("house", address.getHouse());
            params.addProperty("point", address.getPoint());
            params.addProperty("lat", address.getLatitude());
            params.addProperty("lon", address.getLongitude());

            return params;
        }

        return null;
    }

    /**
     * The body carries only "new_address_id"; the other address fields are ignored.
     */
    public final JsonObject buildIdParams(NewAddress address) {
        if (address != null) {
            JsonObject params = new JsonObject();

            params.addProperty("new_address_id", address.getId());

            return params;
        }

        return null;
    }

    /**
     * On code 0, builds a container from data.new_addresses, data.confirmed_new_addresses_count
     * and data.new_addresses_bonus_total_sum. The city is passed to the client as given, without a
     * null or empty check.
     */
    public NewAddressContainer getNewAddresses(String city)
            throws IOException {
        String token = AuthManager.getInstance().getStoredPhone();

        if (token == null || token.isEmpty()) {
            throw new IllegalArgumentException("auth token cannot be empty");
        }

        Response<JsonObject> response = ObsavanApiClient.getInstance()
                .getNewAddresses(
                        token,
                        city
                );

        if (response != null && response.body() != null) {
            JsonObject jsonObject = response.body();

            try {
                int code = jsonObject.get("code")
                        .getAsInt();

                switch (code) {
                    case 0: {
                        // The list must sit at data.new_addresses as a JSON array.
                        JsonArray addressesJson = jsonObject
                                .get("data")
                                .getAsJsonObject()
                                .get("new_addresses")
                                .getAsJsonArray();

                        // The builder excludes FINAL in addition to transient and static fields,
                        // so final fields of NewAddress keep their constructed values instead of
                        // being filled from JSON. A new Gson is built on every successful call.
                        Gson gson = new GsonBuilder()
                                .excludeFieldsWithModifiers(
                                        Modifier.FINAL,
                                        Modifier.TRANSIENT,
                                        Modifier.STATIC
                                )
                                .create();

                        // The anonymous TypeToken subclass keeps the generic element type, so the
                        // array is read as NewAddress objects and not as maps.
                        Type type = new TypeToken<ArrayList<NewAddress>>() {
                        }.getType();
                        List<NewAddress> addresses = gson.fromJson(addressesJson, type);

                        int confirmedAddressesCount = jsonObject
                                .get("data")
                                .getAsJsonObject()
                                .get("confirmed_new_addresses_count")
                                .getAsInt();

                        // The bonus total is read with getAsInt, so a fractional value in the
                        // reply is cut to an int.
                        int bonusEarned = jsonObject
                                .get("data")
                                .getAsJsonObject()
                                .get("new_addresses_bonus_total_sum")
                                .getAsInt();

                        return new NewAddressContainer(
                                addresses,
                                confirmedAddressesCount,
                                bonusEarned
                        );
                    }
                    case 187:
                        throw new AuthCooldownHelper.AccountBlockedException();
                    case 191:
                        throw new IllegalStateException(
                                String.valueOf(
                                        191
                                )
                        );
                    case 194:
                        throw new IllegalStateException(
                                String.valueOf(
                                        194
                                )
                        );
                    case 195:
                        throw new IllegalStateException(
                                String.valueOf(
                                        195
                                )
                        );
                    default:
                        break;
                }
            } catch (JsonParseException e) {
                // JsonSyntaxException from fromJson is a JsonParseException, so a malformed
                // address list is logged here and reported as IOException.
                ErrorLogger.getInstance().logException(e);
            }
        }

        throw new IOException("request error");
    }
}
