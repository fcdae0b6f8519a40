/*
 * Rebuilds a Customization from JSON of the form {timestamp, data}, the same two keys
 * CustomizationSerializer writes.
 */
package app.customization2;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.obsavan.provider.customization_provider.models.Customization;

import java.lang.reflect.Type;

public class CustomizationDeserializer implements JsonDeserializer<Customization> {
    @Override
    public Customization deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonObject jsonObject = json.getAsJsonObject();

        // -1 stands for an absent timestamp key.
        long timestamp = -1;
        if (jsonObject.get("timestamp") != null) {
            timestamp = jsonObject.get("timestamp").getAsLong();
        }

        // The data object is kept as a raw JsonObject; Gson returns null here when the key is
        // absent.
        JsonObject data = jsonObject.getAsJsonObject("data");

        return new Customization(timestamp, data);
    }
}
