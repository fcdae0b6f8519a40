/*
 * Turns a work-type JSON object into a WorkType through Gson, and fills its requirements from the
 * nested "requirements" array. deserialize reads the scalar fields, then hands the array to
 * parseRequirements, which calls parseRequirement for each element and keeps the non-null results.
 * Each requirement is looked up by its id in RequirementsRepository, then gets its current and
 * default value from the JSON key that matches its value type. Parse and null-pointer failures are
 * logged and become a null requirement or a null work type instead of propagating.
 */
package com.zenrenix.obsavan.provider.special_transport_provider.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.zenrenix.obsavan.provider.requirements_provider.models.Requirement;
import com.zenrenix.obsavan.provider.special_transport_provider.models.WorkType;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import logging.ErrorLogger;
import app.ordertime.OrderTimeManager;
import requirements.RequirementsRepository;

public class WorkTypeDeserializer implements JsonDeserializer<WorkType> {

    /**
     * Returns null for null input, for an id the repository does not know, or when the "id" key is
     * missing, since get then returns null and the resulting NullPointerException is caught. A
     * value type without a case in the switch returns the requirement with its value unchanged.
     */
    public static Requirement parseRequirement(JsonElement requirementJsonElement) {
        if (requirementJsonElement == null) {
            return null;
        }

        Requirement requirement = null;
        try {
            JsonObject jsonObjectRequirement = requirementJsonElement.getAsJsonObject();
            if (jsonObjectRequirement != null) {
                int reqId = jsonObjectRequirement.get("id").getAsInt();
                requirement = RequirementsRepository.getInstance().getRequirementByIndex(reqId);
                if (requirement == null) {
                    return null;
                }
                // Each branch writes the same parsed value to both the current and the default
                // value. A missing key leaves both as the repository returned them.
                switch (requirement.getValue().getValueType()) {
                    case BOOL: {
                        JsonElement value = jsonObjectRequirement.get("bool_value");
                        if (value != null) {
                            requirement.getValue().setCurrentValue(value.getAsBoolean());
                            requirement.getValue().setDefaultValue(value.getAsBoolean());
                        }
                        break;
                    }
                    case ENUM: {
                        List<String> values = requirement.getValue().getTypeStrListValues();
                        JsonElement value = jsonObjectRequirement.get("num_value");
                        if (value != null) {
                            int intValue = value.getAsInt();
                            // num_value is an index into the allowed strings. With values [a, b,
                            // c], num_value 1 selects b, and 3 or more is ignored.
                            if (values != null && !values.isEmpty() && intValue < values.size()) {
                                requirement.getValue().setCurrentValue(values.get(intValue));
                                requirement.getValue().setDefaultValue(values.get(intValue));

                            }
                        }
                        break;
                    }
                    case NUM_LIST: {
                        List<Double> values = requirement.getValue().getTypeNumListValues();
                        JsonElement value = jsonObjectRequirement.get("num_value");
                        if (value != null) {
                            double numValue = value.getAsDouble();
                            // Only a number already in the allowed list is accepted, compared with
                            // Double equality. So 2.0 matches a listed 2.0, but 2.5 is dropped
                            // when it is not listed.
                            if (values != null && !values.isEmpty() && values.contains(numValue)) {
                                requirement.getValue().setCurrentValue(numValue);
                                requirement.getValue().setDefaultValue(numValue);
                            }
                        }

                        break;
                    }
                    case NUM: {
                        // Decimal requirements keep the value as a double. Whole-number ones read
                        // it with getAsLong, so a JSON 3 is stored as 3L rather than 3.0.
                        boolean isDoubleNum = requirement.getValue().isDecimalValue();
                        JsonElement value = jsonObjectRequirement.get("num_value");
                        if (isDoubleNum) {
                            if (value != null) {
                                requirement.getValue().setCurrentValue(value.getAsDouble());
                                requirement.getValue().setDefaultValue(value.getAsDouble());
                            }
                        } else {
                            if (value != null) {
                                requirement.getValue().setCurrentValue(value.getAsLong());
                                requirement.getValue().setDefaultValue(value.getAsLong());
                            }
                        }

                        break;
                    }
                    case STR: {
                        JsonElement value = jsonObjectRequirement.get("str_value");
                        if (value != null) {
                            requirement.getValue().setCurrentValue(value.getAsString());
                            requirement.getValue().setDefaultValue(value.getAsString());
                        }
                        break;
                    }
                    // DATE has no body of its own and falls through to DATE_TIME, so both are
                    // parsed the same way.
                    case DATE: {
                    }
                    case DATE_TIME: {
                        JsonElement value = jsonObjectRequirement.get("num_value");
                        // num_value holds seconds since the epoch. Zero or a negative number means
                        // no date and leaves the value untouched.
                        if (value != null && value.getAsLong() > 0) {
                            // Converts seconds to milliseconds, so 1,000 seconds becomes 1,000,000
                            // ms.
                            long milSec = value.getAsLong() * 1000;
                            Date date = new Date();
                            date.setTime(milSec);
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(date);

                            //учитываем смещение времени устройства
                            int deviceOffSetSec = OrderTimeManager.getInstance().getDeviceOffsetSeconds();
                            // Subtracting the offset moves the moment back. With a device offset
                            // of 3600 seconds, the stored millis are one hour earlier than the
                            // value the server sent.
                            calendar.add(Calendar.SECOND, -deviceOffSetSec);
                            requirement.getValue().setCurrentValue(calendar.getTimeInMillis());
                            requirement.getValue().setDefaultValue(calendar.getTimeInMillis());
                        }
                        break;
                    }
                }
            }
        } catch (JsonParseException | NullPointerException e) {
            ErrorLogger.getInstance().logError(e);
            return null;
        }

        return requirement;
    }

    /**
     * Never returns null. Null input or an empty array gives an empty list, and elements that
     * parse to null are dropped, so the result can be shorter than the array.
     */
    public static List<Requirement> parseRequirements(JsonElement jsonElementRequirements) {
        List<Requirement> requirementList = new ArrayList<>();
        if (jsonElementRequirements != null) {
            try {
                JsonArray jsonArrayRequirements = jsonElementRequirements.getAsJsonArray();
                if (jsonArrayRequirements != null && jsonArrayRequirements.size() > 0) {
                    for (JsonElement requirementJsonElement : jsonArrayRequirements) {
                        Requirement requirement = parseRequirement(requirementJsonElement);
                        if (requirement != null) {
                            requirementList.add(requirement);
                        }
                    }
                }
            } catch (JsonParseException | NullPointerException e) {
                ErrorLogger.getInstance().logError(e);
            }
        }

        return requirementList;

    }

    @Override
    public WorkType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        WorkType workType = new WorkType();

        JsonObject mainJsonObject = json.getAsJsonObject();
        if (mainJsonObject != null) {
            try {
                workType.setId(mainJsonObject.get("id").getAsInt());
                workType.setDefaultDuration(mainJsonObject.get("default_duration").getAsInt());
                workType.setName(mainJsonObject.get("name").getAsString());
                workType.setCanChangeDuration(mainJsonObject.get("can_change_duration").getAsBoolean());
                workType.setRequirements(parseRequirements(mainJsonObject.get("requirements")));
            } catch (JsonParseException | NullPointerException e) {
                //В случае неудачного парсинга вернем null
                ErrorLogger.getInstance().logError(e);
                return null;
            }
        }

        return workType;
    }
}
