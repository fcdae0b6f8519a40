/*
 * Turns a json object holding a "timestamp" and a "data" object into a TaxiCompanyTimestamped,
 * parsing "data" as the TaxiCompany model.
 */
package app.company;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.obsavan.provider.taxi_company_provider.models.TaxiCompany;
import com.zenrenix.obsavan.provider.taxi_company_provider.models.TaxiCompanyTimestamped;

import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

/**
 * Reads the timestamp and the taxi company data from json.
 * The timestamp is not a field of the model, so it is read separately.
 */
public class TaxiCompanyDeserializer implements JsonDeserializer<TaxiCompanyTimestamped> {
    @Override
    public TaxiCompanyTimestamped deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonObject jsonObject = json.getAsJsonObject();

        // A missing timestamp becomes -1.
        long timestamp = jsonObject.get("timestamp") != null ? jsonObject.get("timestamp").getAsLong() : -1;
        // "data" must be present and must be an object, or the Gson accessors throw.
        JsonObject taxiCompanyJson = jsonObject.get("data").getAsJsonObject();

        // A separate Gson instance that skips final, transient and static fields parses the
        // company; the passed context is not used.
        TaxiCompany taxiCompany = new GsonBuilder().excludeFieldsWithModifiers(
                Modifier.FINAL,
                Modifier.TRANSIENT,
                Modifier.STATIC
        ).create().fromJson(taxiCompanyJson, TaxiCompany.class);

        return new TaxiCompanyTimestamped(timestamp, taxiCompany);
    }
}
