/*
 * Talks to the polls endpoints and builds the requirement payloads sent with them. getPolls and
 * submitPollResult both send the stored phone value as the auth token, read the numeric "code" of
 * the JSON reply, map success codes to a result and code 187 to an account-blocked exception, and
 * turn everything else into an IOException. addRequirements attaches the array from
 * buildRequirementsArray to a caller's JSON object. buildRequirementsArray chooses, per
 * requirement type, which value goes out, depending on whether the call is a zone create, a create
 * or update, or neither; truncateString caps string values.
 */
package com.zenrenix.obsavan.provider.polls_provider.internal;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.zenrenix.obsavan.provider.auth_provider.internal.AuthCooldownHelper;
import com.zenrenix.obsavan.provider.polls_provider.models.Poll;
import com.zenrenix.obsavan.provider.requirements_provider.models.Requirement;
import com.zenrenix.obsavan.provider.special_transport_provider.models.CreateOrderBundleRequest;
import com.zenrenix.obsavan.utils.NumberUtils2;

import api.client.ObsavanApiClient;

import config.AuthManager;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import logging.ErrorLogger;

import retrofit2.Response;

public class PollsManager {

    /**
     * Returns the parsed polls when the reply code is 0, and an empty list when the data holds no
     * polls array. Example: code 187 throws AccountBlockedException, while code 5, or a body that
     * fails to parse, ends in the IOException at the bottom.
     */
    public List getPolls() throws IOException {
        String authToken = AuthManager.getInstance().getStoredPhone();

        // A missing stored value is rejected before any request is made.
        if (authToken == null || authToken.isEmpty()) {
            throw new IllegalArgumentException("authToken cannot be null");
        }

        Response response = ObsavanApiClient.getInstance().getPolls(authToken);


        if (response == null || response.body() == null) {
            throw new IOException("request error");
        }

        JsonObject responseObj = (JsonObject) response.body();

        try {
            int code = responseObj.get("code").getAsInt();

            switch (code) {
                case 0: {
                    JsonObject data = responseObj.get("data").getAsJsonObject();
                    JsonElement pollsElement = data.get("polls");
                    JsonArray polls = pollsElement != null ? pollsElement.getAsJsonArray() : null;

                    if (polls == null) {
                        return new ArrayList<>();
                    }

                    // The anonymous TypeToken subclass keeps the generic ArrayList<Poll> type, so
                    // Gson builds Poll objects rather than maps.
                    Type listOfPoll = new TypeToken<ArrayList<Poll>>() {
                    }.getType();

                    // excludeFieldsWithModifiers replaces Gson's default exclusion, so final,
                    // transient and static fields of Poll stay unset while the other fields are
                    // filled from the JSON.
                    return new GsonBuilder()
                            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                            .create()
                            .fromJson(polls, listOfPoll);
                }

                // Codes other than 0 and 187 fall out of the switch to the IOException below.
                case 187:
                    throw new AuthCooldownHelper.AccountBlockedException();
            }
        } catch (JsonParseException e) {
            // Parse failures are logged rather than rethrown, then reported to the caller as the
            // same IOException as an unknown code.
            ErrorLogger.getInstance().logError(e);
        }

        throw new IOException("request error");
    }

    /**
     * Adds the array under valueName and returns the same object, so the caller's JSON is changed
     * in place. A null object gives null; when the array is null, the object comes back without
     * that field.
     */
    public JsonObject addRequirements(JsonElement object, List requirements, String valueName, List values, boolean isZoneCreate, boolean isCreatedOrUpdated) {
        JsonObject result;

        if (object != null) {
            result = (JsonObject) object;
        } else {
            return null;
        }

        JsonArray requirementsJsonArray = buildRequirementsArray(requirements, isZoneCreate, isCreatedOrUpdated);

        if (requirementsJsonArray != null) {
            result.add(valueName, requirementsJsonArray);
        }

        return result;
    }

    /**
     * Builds one JSON object per requirement, holding its id plus one typed value field.
     * isZoneCreate is checked first and sends the user value only if it was changed, otherwise
     * NULL_VALUE; isCreatedOrUpdated sends the changed value or else the default; with neither
     * flag the current value is sent as is. Null entries are skipped, and null or empty input
     * gives null.
     */
    public final JsonArray buildRequirementsArray(List requirements, boolean isZoneCreate, boolean isCreatedOrUpdated) {
        if (requirements == null || requirements.isEmpty()) {
            return null;
        }

        JsonArray requirementsJsonArray = new JsonArray();
        for (Object requirementObj : requirements) {
            if (requirementObj == null) continue;

            Requirement requirement = (Requirement) requirementObj;
            JsonObject requirementJsonObject = new JsonObject();

            requirementJsonObject.addProperty("id", requirement.getRequirementId());

            Requirement.Value value = requirement.getValue();
            // One requirement without a value or value type makes the whole result null,
            // discarding objects already built, so addRequirements then adds nothing.
            if (value == null || value.getValueType() == null) {
                return null;
            }

            switch (value.getValueType()) {
                // In the two create modes a false value is replaced: zone create sends NULL_VALUE
                // and create or update sends the boolean default. Example: value false with
                // default true under isCreatedOrUpdated gives bool_value true.
                case BOOL: {
                    if (isZoneCreate) {
                        if (value.getBooleanValue()) {
                            requirementJsonObject.addProperty("bool_value", value.getBooleanValue());
                        } else {
                            requirementJsonObject.addProperty("bool_value", CreateOrderBundleRequest.NULL_VALUE);
                        }
                        break;
                    }

                    if (isCreatedOrUpdated) {
                        if (value.getBooleanValue()) {
                            requirementJsonObject.addProperty("bool_value", value.getBooleanValue());
                        } else {
                            requirementJsonObject.addProperty("bool_value", value.getBooleanDefaultValue());
                        }
                        break;
                    }

                    requirementJsonObject.addProperty("bool_value", value.getBooleanValue());

                    break;
                }
                // Numbers prefer the decimal field, then the integer field, then a literal 0,
                // since a zero in either field counts as unset. Example: decimal 0 and number 7
                // give num_value 7; decimal 2.5 gives 2.5.
                case NUM: {
                    if (isZoneCreate) {
                        if (value.isValueChanged()) {
                            if (value.getDecimalValue() != 0) {
                                requirementJsonObject.addProperty("num_value", value.getDecimalValue());
                            } else {
                                if (value.getNumberValue() != 0) {
                                    requirementJsonObject.addProperty("num_value", value.getNumberValue());
                                } else {
                                    requirementJsonObject.addProperty("num_value", 0);
                                }
                            }
                        } else {
                            // An unchanged number in zone create is sent as NULL_VALUE rather than
                            // as a default.
                            requirementJsonObject.addProperty("num_value", CreateOrderBundleRequest.NULL_VALUE);
                        }

                        break;
                    }

                    if (isCreatedOrUpdated) {
                        if (value.isValueChanged()) {
                            if (value.getDecimalValue() != 0) {
                                requirementJsonObject.addProperty("num_value", value.getDecimalValue());
                            } else {
                                if (value.getNumberValue() != 0) {
                                    requirementJsonObject.addProperty("num_value", value.getNumberValue());
                                } else {
                                    requirementJsonObject.addProperty("num_value", 0);
                                }
                            }
                        } else {
                            // An unchanged value falls back to the defaults in the same decimal,
                            // integer, zero order.
                            if (value.getDecimalDefaultValue() != 0) {
                                requirementJsonObject.addProperty("num_value", value.getDecimalDefaultValue());
                            } else {
                                if (value.getNumberDefaultValue() != 0) {
                                    requirementJsonObject.addProperty("num_value", value.getNumberDefaultValue());
                                } else {
                                    requirementJsonObject.addProperty("num_value", 0);
                                }
                            }
                        }

                        break;
                    }

                    if (value.getDecimalValue() != 0) {
                        requirementJsonObject.addProperty("num_value", value.getDecimalValue());
                    } else {
                        if (value.getNumberValue() != 0) {
                            requirementJsonObject.addProperty("num_value", value.getNumberValue());
                        } else {
                            requirementJsonObject.addProperty("num_value", 0);
                        }
                    }

                    break;
                }
                // addProperty on an existing name replaces it, so the last write wins. The decimal
                // value is written first, as an int when countDecimalPlaces reports none. It is
                // then overwritten by the current value when one is set (0 if it is not a Number),
                // or else by the first list entry when the list is non-empty. Example: decimal
                // 3.0, current value null and list [5.0, 6.0] end with num_value 5.0.
                case NUM_LIST: {
                    if (isZoneCreate) {

                        if (value.isValueChanged()) {
                            if (NumberUtils2.countDecimalPlaces(((float) value.getDecimalValue())) != 0) {
                                requirementJsonObject.addProperty("num_value", value.getDecimalValue());
                            } else {
                                requirementJsonObject.addProperty("num_value", (int) (value.getDecimalValue()));
                            }

                            if (value.getCurrentValue() != null) {
                                Number number = (value.getCurrentValue() instanceof Number)
                                        ? (Number) value.getCurrentValue()
                                        : 0;
                                requirementJsonObject.addProperty("num_value", number);
                            } else {
                                List<Double> listValues = value.getTypeNumListValues();
                                if (listValues != null && !listValues.isEmpty()) {
                                    requirementJsonObject.addProperty("num_value", listValues.get(0));
                                }
                            }

                            break;
                        }

                        // An unchanged list value in zone create is sent as NULL_VALUE.
                        requirementJsonObject.addProperty("num_value", CreateOrderBundleRequest.NULL_VALUE);

                        break;
                    }


                    if (isCreatedOrUpdated) {
                        if (value.isValueChanged()) {
                            if (NumberUtils2.countDecimalPlaces(((float) value.getDecimalValue())) != 0) {
                                requirementJsonObject.addProperty("num_value", value.getDecimalValue());
                            } else {
                                requirementJsonObject.addProperty("num_value", (int) (value.getDecimalValue()));
                            }

                            if (value.getCurrentValue() != null) {
                                Number number = (value.getCurrentValue() instanceof Number)
                                        ? (Number) value.getCurrentValue()
                                        : 0;
                                requirementJsonObject.addProperty("num_value", number);
                            } else {
                                List<Double> listValues = value.getTypeNumListValues();
                                if (listValues != null && !listValues.isEmpty()) {
                                    requirementJsonObject.addProperty("num_value", listValues.get(0));
                                }
                            }

                            break;
                        }

                        // When the value is unchanged in create or update, the same
                        // write-then-override order runs on the default value, with the list's
                        // first entry as the fallback.
                        if (NumberUtils2.countDecimalPlaces(((float) value.getDecimalDefaultValue())) != 0) {
                            requirementJsonObject.addProperty("num_value", value.getDecimalDefaultValue());
                        } else {
                            requirementJsonObject.addProperty("num_value", (int) (value.getDecimalDefaultValue()));
                        }

                        if (value.getDefaultValue() != null) {
                            Number number = (value.getDefaultValue() instanceof Number)
                                    ? (Number) value.getDefaultValue()
                                    : 0;
                            requirementJsonObject.addProperty("num_value", number);
                        } else {
                            List<Double> listValues = value.getTypeNumListValues();
                            if (listValues != null && !listValues.isEmpty()) {
                                requirementJsonObject.addProperty("num_value", listValues.get(0));
                            }
                        }

                        break;
                    }
                    // With neither flag, the current value goes through the same order without any
                    // change check.
                    if (NumberUtils2.countDecimalPlaces(((float) value.getDecimalValue())) != 0) {
                        requirementJsonObject.addProperty("num_value", value.getDecimalValue());
                    } else {
                        requirementJsonObject.addProperty("num_value", (int) (value.getDecimalValue()));
                    }

                    if (value.getCurrentValue() != null) {
                        Number number = (value.getCurrentValue() instanceof Number)
                                ? (Number) value.getCurrentValue()
                                : 0;
                        requirementJsonObject.addProperty("num_value", number);
                    } else {
                        List<Double> listValues = value.getTypeNumListValues();
                        if (listValues != null && !listValues.isEmpty()) {
                            requirementJsonObject.addProperty("num_value", listValues.get(0));
                        }
                    }

                    break;
                }
                // The user string is cut to the requirement's maximum length whenever it is sent;
                // the default string in create or update is sent uncut.
                case STR: {
                    if (isZoneCreate) {
                        if (value.isValueChanged()) {
                            requirementJsonObject.addProperty("str_value",
                                    truncateString(value.getStringValue(), value.getTypeStrMaxLen()));
                        } else {
                            requirementJsonObject.addProperty("str_value", CreateOrderBundleRequest.NULL_VALUE);
                        }
                        break;
                    }

                    if (isCreatedOrUpdated) {
                        if (value.isValueChanged()) {
                            requirementJsonObject.addProperty("str_value",
                                    truncateString(value.getStringValue(), value.getTypeStrMaxLen()));
                        } else {
                            requirementJsonObject.addProperty("str_value", value.getStringDefaultValue());
                        }

                        break;
                    }

                    requirementJsonObject.addProperty("str_value",
                            truncateString(value.getStringValue(), value.getTypeStrMaxLen()));

                    break;
                }
                // Enum values are sent under num_value, using getValueByName, or
                // getDefaultValueByName when the value is unchanged in create or update.
                case ENUM: {
                    if (isZoneCreate) {
                        if (value.isValueChanged()) {
                            requirementJsonObject.addProperty("num_value",
                                    value.getValueByName());
                        } else {
                            requirementJsonObject.addProperty("num_value", CreateOrderBundleRequest.NULL_VALUE);
                        }

                        break;
                    }

                    if (isCreatedOrUpdated) {
                        if (value.isValueChanged()) {
                            requirementJsonObject.addProperty("num_value",
                                    value.getValueByName());
                        } else {
                            requirementJsonObject.addProperty("num_value",
                                    value.getDefaultValueByName());
                        }

                        break;
                    }

                    requirementJsonObject.addProperty("num_value", value.getValueByName());

                    break;
                }
                // Date and date-time share one case and send the timestamp under num_value. An
                // unchanged value in create or update sends the default when it is a Number, and 0
                // otherwise.
                case DATE_TIME:
                case DATE: {
                    if (isZoneCreate) {
                        if (value.isValueChanged()) {
                            requirementJsonObject.addProperty("num_value", value.getTimeStampValue());
                        } else {
                            requirementJsonObject.addProperty("num_value", CreateOrderBundleRequest.NULL_VALUE);
                        }

                        break;
                    }

                    if (isCreatedOrUpdated) {
                        if (value.isValueChanged()) {
                            requirementJsonObject.addProperty("num_value", value.getTimeStampValue());
                        } else {
                            Number number = (value.getDefaultValue() instanceof Number)
                                    ? (Number) value.getDefaultValue()
                                    : 0;
                            requirementJsonObject.addProperty("num_value", number);
                        }

                        break;
                    }

                    requirementJsonObject.addProperty("num_value", value.getTimeStampValue());

                    break;
                }
            }

            // A type that matches no case still adds an object holding only the id.
            requirementsJsonArray.add(requirementJsonObject);
        }

        return requirementsJsonArray;
    }

    /**
     * Sends the answer and returns true for reply codes 0, 206 and 190; it never returns false,
     * because every other outcome throws. Code 187 throws AccountBlockedException, and a missing
     * response or body, or any other code, throws IOException.
     */
    public boolean submitPollResult(JsonObject jsonObject) throws IOException {
        final String authToken = AuthManager.getInstance().getStoredPhone();


        // Both checks run before the request, so a missing stored value or payload fails with
        // IllegalArgumentException without any network call.
        if (authToken == null || authToken.isEmpty()) {
            throw new IllegalArgumentException("authToken cannot be null");
        }

        if (jsonObject == null) {
            throw new IllegalArgumentException("request param error");
        }

        Response response = ObsavanApiClient.getInstance().sendPollAnswer(authToken, jsonObject);

        if (response != null && response.body() != null) {

            JsonObject responseObj = (JsonObject) response.body();

            int code = responseObj.get("code").getAsInt();
            switch (code) {
                case 0:
                case 206:
                case 190:
                    return true;
                case 187:
                    throw new AuthCooldownHelper.AccountBlockedException();
            }
        }

        throw new IOException("request error");
    }

    /**
     * Cuts value to its first maxLength characters only when it is longer and maxLength is
     * positive; a null value or a non-positive length returns the input. Example: ("abcdef", 3)
     * gives "abc", and ("abc", 0) gives "abc".
     */
    public final String truncateString(String value, int maxLength) {
        String result = value;
        if (value != null && value.length() > maxLength && maxLength > 0) {
            result = value.substring(0, maxLength);
        }
        return result;
    }

}
