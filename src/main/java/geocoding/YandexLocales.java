/*
 * Maps the app's current language to one of five geocoder locale codes, falling back to English,
 * and yields nothing until the geocoder is ready.
 */
package geocoding;

import android.content.Context;

import androidx.annotation.Nullable;

import app.geocoding.GeocodingManager;

import com.zenrenix.obsavan.ObsavanApplication;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import language.LanguageManager;

public abstract class YandexLocales {
    /**
     * Built from an anonymous HashMap with an initializer block and wrapped so it cannot be
     * modified. Keys are two-letter language codes and values are locale codes.
     */
    public static final Map<String, String> localeNames = Collections.unmodifiableMap(new HashMap<String, String>() {{
        put("ru", "ru_RU");
        put("uk", "uk_UA");
        put("be", "be_BY");
        put("tr", "tr_TR");
        put("en", "en_US");
    }});


    /**
     * Only whether locale is null matters: a null locale gives "en_US", and otherwise the code
     * comes from the app language. For example "uk" gives "uk_UA", and an unmapped code such as
     * "de" falls back to "en_US". Returns null while the geocoder is not ready.
     */
    @Nullable
    public static String getYandexLocale(@Nullable Locale locale) {
        if (!GeocodingManager.getInstance().isGeocoderReady())
            return null;

        String result = localeNames.get("en");
        if (locale == null)
            return result;

        Context context = ObsavanApplication.instance();
        String languageCode = LanguageManager.getInstance().getLanguageCode(context);
        result = localeNames.get(languageCode);
        if (result != null)
            return result;

        return localeNames.get("en");
    }
}
