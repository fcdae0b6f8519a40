/*
 * Turns server or cached reference data into model objects through one shared Gson instance. Crew
 * types are assembled by hand from the timestamp and the crew-group array under data.
 * Requirements, customization and taxi company go whole to Gson, which applies the registered
 * deserializers. Group info is unwrapped from data when present. Each path gives null for null
 * input, and logs and gives null when parsing throws a runtime exception.
 */
package app.parser;

import app.company.TaxiCompanyDeserializer;
import app.customization2.CustomizationDeserializer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.zenrenix.obsavan.provider.crew_types_provider.internal.DraraRexSerializer;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.crew_types_provider.models.ListDraraRex;
import com.zenrenix.obsavan.provider.customization_provider.models.Customization;
import com.zenrenix.obsavan.provider.requirements_provider.internal.ListRequirementsDeserializer;
import com.zenrenix.obsavan.provider.requirements_provider.models.ListRequirements;
import com.zenrenix.obsavan.provider.taxi_company_provider.models.TaxiCompanyTimestamped;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.VtmGroupInfo;

import java.lang.reflect.Modifier;
import java.util.List;

import logging.ErrorLogger;

/**
 * Reads the versioned server data, {"timestamp", "data": {...}}, whether it comes straight from the
 * server (with "code" beside it) or from the file cache, which stores the same shape. A null input
 * or unreadable JSON gives null.
 */
public class DraraRexParser {

    /**
     * Final, transient and static fields are skipped, so model fields declared final are never
     * filled from JSON.
     */
    public final Gson gson = new GsonBuilder()
            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
            .registerTypeAdapter(ListRequirements.class, new ListRequirementsDeserializer())
            .registerTypeAdapter(Customization.class, new CustomizationDeserializer())
            .registerTypeAdapter(TaxiCompanyTimestamped.class, new TaxiCompanyDeserializer())
            .create();

    public ListDraraRex parseDraraRex(JsonObject json) {
        if (json == null) {
            return null;
        }
        try {
            // A missing timestamp becomes -1, while a non-numeric one throws and the method
            // returns null.
            long timestamp = json.has("timestamp") ? json.get("timestamp").getAsLong() : -1;
            // Without a data object, getAsJsonObject returns null and the get call throws, which
            // the catch turns into null. An absent crew-group key passes null to Gson, which
            // yields a ListDraraRex with a null crew list.
            JsonElement groups = json.getAsJsonObject("data").get(DraraRexSerializer.CREW_GROUPS);
            List<CrewType> crewTypes = gson.fromJson(groups, new TypeToken<List<CrewType>>() {
            }.getType());
            return new ListDraraRex(timestamp, crewTypes);
        } catch (RuntimeException e) {
            ErrorLogger.getInstance().logException(e);
            return null;
        }
    }

    public ListRequirements parseRequirements(JsonObject json) {
        return parse(json, ListRequirements.class);
    }

    public Customization parseCustomization(JsonObject json) {
        return parse(json, Customization.class);
    }

    public TaxiCompanyTimestamped parseTaxiCompany(JsonObject json) {
        return parse(json, TaxiCompanyTimestamped.class);
    }

    /**
     * The server wraps the group in "data"; the file cache stores it bare.
     */
    public VtmGroupInfo parseVtmGroupInfo(JsonObject json) {
        // The isJsonObject check keeps a primitive or array under data from being cast. Such input
        // falls through and is parsed as the whole object.
        if (json != null && json.has("data") && json.get("data").isJsonObject()) {
            return parse(json.getAsJsonObject("data"), VtmGroupInfo.class);
        }
        return parse(json, VtmGroupInfo.class);
    }

    private <T> T parse(JsonObject json, Class<T> type) {
        if (json == null) {
            return null;
        }
        try {
            // Only runtime exceptions, such as Gson's syntax errors, are caught here, and they are
            // logged rather than rethrown.
            return gson.fromJson(json, type);
        } catch (RuntimeException e) {
            ErrorLogger.getInstance().logException(e);
            return null;
        }
    }
}
