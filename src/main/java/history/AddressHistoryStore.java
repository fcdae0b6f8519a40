package history;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import app.preferences.AppPreferences;

/**
 * The stored address history: one JSON string under "AddressesHistory", whose entries
 * AddressSuggestion and SuggestItem read back field by field.
 */
public final class AddressHistoryStore {

    private AddressHistoryStore() {
    }

    public static void save(String addressesHistory) {
        AppPreferences.putString("AddressesHistory", addressesHistory);
    }

    /** A missing member or a JSON null reads as null, which SuggestItem tells apart from "". */
    public static String getString(String key, JsonObject json) {
        JsonElement element = json.get(key);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }
}
