/*
 * Reads JSON option files bundled in the app's assets and pulls string values out of them. The
 * file name is built from the options request name and the selected city key, so which file is
 * read depends on the current selection. loadJsonAsset returns null when the path is empty, when
 * the asset is absent, or when reading or parsing fails. getOptionString turns each of those cases
 * into an empty string.
 */
package app.discount;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.api.zenrenix.helpers.ObsavanApiParamsKeeper;

import java.io.IOException;
import java.io.InputStream;

import app.media.MediaCache;
import app.vtm.selection.VtmCityManager;
import logging.ErrorLogger;

/**
 * Загрузка файла опций из assets
 */
public abstract class ConfigLoader {
    public static JsonObject loadJsonAsset(String path) {
        JsonObject result = null;

        if (TextUtils.isEmpty(path)) {
            return result;
        }

        if (!MediaCache.getInstance().assetExists(path, ObsavanApplication.instance().getAssets())) {
            return result;
        }

        try {
            InputStream stream = ObsavanApplication.instance().getAssets().open(path);
            byte[] buffer = new byte[stream.available()];
            stream.read(buffer);
            stream.close();

            String json = new String(buffer, "UTF-8");

            JsonElement element = new JsonParser().parse(json);
            // getAsJsonObject throws IllegalStateException when the top-level JSON is not an
            // object; the catch below logs it and the method returns null.
            result = element.getAsJsonObject();

        } catch (IOException | IllegalStateException | JsonParseException e) {
            ErrorLogger.getInstance().logException(e);
        }
        return result;
    }

    public static JsonObject loadOptionsJson() {
        return loadJsonAsset(getOptionsFileName());
    }

    public static String getOptionString(String key) {
        JsonObject options = loadOptionsJson();
        if (options != null && !TextUtils.isEmpty(key)) {
            try {
                // Values sit under the top-level "data" object. A missing "data" or key yields
                // null and so a NullPointerException, which is caught to return empty text.
                return options.getAsJsonObject("data").get(key).getAsString();
            } catch (NullPointerException | JsonParseException | IllegalStateException e) {
                return "";
            }
        }
        return "";
    }

    public static String getOptionsFileName() {
        return ObsavanApiParamsKeeper.getOptionsRequest() + "-" +
                VtmCityManager.getInstance().getSelectedVtmKey() + ".json";
    }
}
