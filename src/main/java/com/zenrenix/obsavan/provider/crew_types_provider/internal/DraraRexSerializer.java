package com.zenrenix.obsavan.provider.crew_types_provider.internal;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.zenrenix.obsavan.provider.crew_types_provider.models.ListDraraRex;

import java.lang.reflect.Type;

/**
 * Writes the crew groups in the shape the server sends them, {"timestamp", "data": {"crew_groups"}},
 * so that DraraRexParser reads a cached copy like a fresh one.
 */
public class DraraRexSerializer implements JsonSerializer<ListDraraRex> {

    public static final String CREW_GROUPS = "crew_groups";

    @Override
    public JsonElement serialize(ListDraraRex src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject data = new JsonObject();
        data.add(CREW_GROUPS, context.serialize(src.getDraraRex()));
        JsonObject result = new JsonObject();
        result.addProperty("timestamp", src.getTimestamp());
        result.add("data", data);
        return result;
    }
}
