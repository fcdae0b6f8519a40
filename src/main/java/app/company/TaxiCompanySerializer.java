package app.company;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.zenrenix.obsavan.provider.taxi_company_provider.models.TaxiCompanyTimestamped;

import java.lang.reflect.Type;

/**
 * Writes the timestamp and the taxi company data to json.
 * The timestamp is not a field of the model, so it is written separately.
 */
public class TaxiCompanySerializer implements JsonSerializer<TaxiCompanyTimestamped> {
    @Override
    public JsonElement serialize(TaxiCompanyTimestamped src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject result = new JsonObject();
        // Writes {"timestamp", "data"}, the two keys TaxiCompanyDeserializer reads, so their names
        // must change together.
        result.addProperty("timestamp", src.getTimestamp());
        result.add("data", context.serialize(src.getTaxiCompany()));
        return result;
    }
}
