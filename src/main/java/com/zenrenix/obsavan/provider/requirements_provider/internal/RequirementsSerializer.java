/*
 * Builds the JSON tree by hand, nesting the requirement list one level down so the written shape
 * matches the reader's.
 */
package com.zenrenix.obsavan.provider.requirements_provider.internal;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.zenrenix.obsavan.provider.requirements_provider.models.ListRequirements;

import java.lang.reflect.Type;

/**
 * Writes the requirements in the shape ListRequirementsDeserializer reads,
 * {"timestamp", "data": {"crew_props"}}.
 */
public class RequirementsSerializer implements JsonSerializer<ListRequirements> {

    @Override
    public JsonElement serialize(ListRequirements src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject data = new JsonObject();
        // Serializing through the context lets any adapters registered for Requirement apply to
        // each item.
        data.add("crew_props", context.serialize(src.getRequirements()));
        JsonObject result = new JsonObject();
        // The timestamp sits at the top level, beside "data", not inside it.
        result.addProperty("timestamp", src.getTimestamp());
        result.add("data", data);
        // src must not be null.
        return result;
    }
}
