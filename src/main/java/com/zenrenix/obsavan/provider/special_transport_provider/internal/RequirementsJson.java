/*
 * Serializes a work type's requirements into the JSON array sent to the server. Each requirement
 * becomes one object holding its id and a single value member chosen by the value type. A null or
 * empty list gives null rather than an empty array.
 */
package com.zenrenix.obsavan.provider.special_transport_provider.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenrenix.obsavan.provider.requirements_provider.models.Requirement;
import com.zenrenix.obsavan.utils.NumberUtils2;

import java.util.List;

public abstract class RequirementsJson {

    // [{"id":141, "bool_value":true}, {"id":150, "num_value":300}]
    public static JsonArray toJsonArray(List<Requirement> requirements) {
        if (requirements == null || requirements.isEmpty()) return null;

        JsonArray jsonArray = new JsonArray();
        for (Requirement requirement : requirements) {
            // Null requirements are skipped, but a requirement whose value or value type is null
            // aborts the whole conversion with null.
            if (requirement == null) continue;

            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("id", requirement.getRequirementId());

            Requirement.Value value = requirement.getValue();
            if (value == null || value.getValueType() == null) return null;

            switch (value.getValueType()) {
                case BOOL:
                    jsonObject.addProperty("bool_value", value.getBooleanValue());
                    jsonArray.add(jsonObject);
                    break;
                case NUM:
                    if (value.isDecimalValue())
                        jsonObject.addProperty("num_value", value.getDecimalValue());
                    else
                        jsonObject.addProperty("num_value", value.getNumberValue());
                    jsonArray.add(jsonObject);
                    break;
                case NUM_LIST:
                    // num_value may be written up to three times, and JsonObject keeps only the
                    // last write. First comes the decimal value, as an int when it has no decimal
                    // places (5.0 sends 5, 2.5 sends 2.5). Then the current value is written if
                    // set, as 0 when it is not a Number; otherwise the first list option is
                    // written, if there is one.
                    if (NumberUtils2.countDecimalPlaces((float) value.getDecimalValue()) != 0)
                        jsonObject.addProperty("num_value", value.getDecimalValue());
                    else
                        jsonObject.addProperty("num_value", (int) value.getDecimalValue());
                    if (value.getCurrentValue() != null) {
                        Object val = value.getCurrentValue();
                        jsonObject.addProperty("num_value", (val instanceof Number) ? (Number) val : 0);
                    } else {
                        List<Double> list = value.getTypeNumListValues();
                        if (list != null && !list.isEmpty()) jsonObject.addProperty("num_value", list.get(0));
                    }
                    jsonArray.add(jsonObject);
                    break;
                case STR:
                    jsonObject.addProperty("str_value", value.getStringValue());
                    jsonArray.add(jsonObject);
                    break;
                case ENUM: // value by name
                    jsonObject.addProperty("num_value", value.getValueByName());
                    jsonArray.add(jsonObject);
                    break;
                case DATE:
                case DATE_TIME:
                    jsonObject.addProperty("num_value", value.getTimeStampValue());
                    jsonArray.add(jsonObject);
                    break;
                // Any other value type adds no object, so that requirement is left out of the
                // array.
                default:
                    break;
            }
        }
        return jsonArray;
    }
}
