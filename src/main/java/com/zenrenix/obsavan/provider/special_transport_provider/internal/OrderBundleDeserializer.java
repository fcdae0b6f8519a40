/*
 * Turns one JSON object of an active bundle into an OrderBundle for Gson, and provides the address
 * and state parsers that the history item deserializer also uses. deserialize reads the fields by
 * key and hands addresses to parseAddresses, state to parseState and requirements to
 * WorkTypeDeserializer.parseRequirements. A failure while reading a required field is logged and
 * makes the result null.
 */
package com.zenrenix.obsavan.provider.special_transport_provider.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.obsavan.provider.special_transport_provider.models.OrderBundle;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import logging.ErrorLogger;

public class OrderBundleDeserializer implements JsonDeserializer<OrderBundle> {

    // -------- helpers --------
    public static List<AddressAfterCreating> parseAddresses(JsonElement addressesJson) {
        // Keeps only the first point of the address array: for an array of three points, the
        // result holds one address with that point's address text, lat and lon. A null element or
        // an empty array gives an empty list. A JSON error or a missing key is logged and also
        // gives an empty list, never null.
        List<AddressAfterCreating> addresses = new ArrayList<>();
        try {
            if (addressesJson != null) {
                JsonArray addressesJA = addressesJson.getAsJsonArray();
                if (addressesJA != null) {
                    if (addressesJA.size() > 0) {
                        JsonElement firstAddrPoint = addressesJA.get(0);
                        if (firstAddrPoint != null) {
                            JsonObject firstAddrPointJS = firstAddrPoint.getAsJsonObject();
                            AddressAfterCreating tmAddress = new AddressAfterCreating();
                            tmAddress.setTmAddress(firstAddrPointJS.get("address").getAsString());
                            tmAddress.setLatitude(firstAddrPointJS.get("lat").getAsDouble());
                            tmAddress.setLongitude(firstAddrPointJS.get("lon").getAsDouble());
                            addresses.add(tmAddress);
                        }
                    }
                }
            }
        } catch (JsonParseException | NullPointerException ex) {
            ErrorLogger.getInstance().logException(ex);
        }

        return addresses;
    }

    /**
     * Maps the three known state strings to the enum; a null element, an empty string or any other
     * string gives null, so an unknown state does not fail the bundle. A JSON null state throws
     * UnsupportedOperationException from getAsString, and deserialize catches that and returns a
     * null bundle.
     */
    public static OrderBundle.State parseState(JsonElement stateJson) {
        if (stateJson == null) return null;

        String state = stateJson.getAsString();
        if (state == null || state.isEmpty()) return null;

        switch (state) {
            case "new":
                return OrderBundle.State.NEW;
            case "completed":
                return OrderBundle.State.COMPLETED;
            case "confirmed":
                return OrderBundle.State.CONFIRMED;
            default:
                return null;
        }
    }

    @Override
    public OrderBundle deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        OrderBundle orderBundle = new OrderBundle();
        JsonObject jsonObject = json.getAsJsonObject();
        if (jsonObject != null) {

            try {
                // The id is read as an int here, while the history item reads it as a long.
                orderBundle.setId(jsonObject.get("id").getAsInt());
                orderBundle.setTypeId(jsonObject.get("order_bundle_type_id").getAsInt());
                // The start time is the only optional field here. When it is absent or null, the
                // start time is left unset.
                if (jsonObject.get("start_time_iso8601") != null && !jsonObject.get("start_time_iso8601").isJsonNull())
                    orderBundle.setStartTime(jsonObject.get("start_time_iso8601").getAsString());
                orderBundle.setDuration(jsonObject.get("duration").getAsInt());
                orderBundle.setAddresses(parseAddresses(jsonObject.get("addresses")));
                orderBundle.setComment(jsonObject.get("comment").getAsString());
                orderBundle.setState(parseState(jsonObject.get("state")));
                orderBundle.setRequirements(WorkTypeDeserializer.parseRequirements(jsonObject.get("requirements")));
            } catch (JsonParseException | NullPointerException | UnsupportedOperationException e) {
                ErrorLogger.getInstance().logException(e);
                return null;
            }
        }

        return orderBundle;
    }
}
