/*
 * Writes a Customization as JSON with its timestamp and raw data node, the two keys
 * CustomizationDeserializer reads back, so stored values round-trip.
 */
package app.customization2;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.zenrenix.obsavan.provider.customization_provider.models.Customization;

import java.lang.reflect.Type;

public class CustomizationSerializer implements JsonSerializer<Customization> {

    @Override
    public JsonElement serialize(Customization src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("timestamp", src.getTimestamp());
        // The data node is added as it is, not re-serialized through the context.
        jsonObject.add("data", src.getJsonDataNode());
        return jsonObject;
    }
}
