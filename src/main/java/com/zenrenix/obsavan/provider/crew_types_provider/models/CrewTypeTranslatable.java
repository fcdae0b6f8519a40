/*
 * Holds a crew type's tariff description in plain-text and HTML forms, filled from JSON by Gson,
 * and returns the variant for the language code chosen in Translatable. Each getter checks its
 * translation map, then the selected code, then that code's entry, and falls back to the
 * untranslated field at any gap.
 */
package com.zenrenix.obsavan.provider.crew_types_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.obsavan.provider.core.models.Translatable;

import java.util.Map;

@Keep
public class CrewTypeTranslatable extends Translatable {

    /**
     * Keyed by language code; stays null when the JSON omits the key, which the getters guard
     * against.
     */
    @SerializedName("tariff_info_text_translations")
    protected Map<String, String> tariffTextTranslations;
    @SerializedName("tariff_info_html_translations")
    protected Map<String, String> tariffHtmlTranslations;
    @SerializedName("min_cost_for_km_text_format")
    protected String textTariffInfo = "";
    @SerializedName("tariff_info")
    protected String htmlTariffInfo = "";

    public String getHtmlTariffInfo() {
        if (tariffHtmlTranslations != null) {
            String selectedLanguageCode = getSelectedLanguageCode();
            if (selectedLanguageCode != null && !selectedLanguageCode.isEmpty()) {
                String result = tariffHtmlTranslations.get(selectedLanguageCode);
                // An empty entry counts as missing, so with {"en": ""} and code "en" the method
                // returns htmlTariffInfo instead.
                if (result != null && !result.isEmpty()) {
                    return result;
                }
            }
        }
        return htmlTariffInfo;
    }

    public String getTextTariffInfo() {
        if (tariffTextTranslations != null) {
            String selectedLanguageCode = getSelectedLanguageCode();
            if (selectedLanguageCode != null && !selectedLanguageCode.isEmpty()) {
                String result = tariffTextTranslations.get(selectedLanguageCode);
                if (result != null && !result.isEmpty()) {
                    return result;
                }
            }
        }
        // Reached when the map, the language code or the entry is null or empty.
        return textTariffInfo;
    }

}
