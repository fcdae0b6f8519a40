/*
 * Holds Gson-mapped display strings (a name, a combined-orders description and offer text), each
 * paired with a list of per-language Translation entries, and returns the one matching the user's
 * language. getSelectedLanguageCode picks that language, and each getter scans its own translation
 * list for it. When a getter has no list, no language code or no usable entry, it returns the
 * untranslated field.
 */
package com.zenrenix.obsavan.provider.core.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Locale;

import language.LanguageManager;

@Keep
public class Translatable {

    @SerializedName("name")
    protected String name = "";

    @SerializedName("combined_orders_client_description")
    private String combinedOrdersClientDescription;

    @SerializedName("client_agreement_offer_text")
    protected String offerText = "";

    @SerializedName("translations")
    protected List<Translation> translations;

    @SerializedName("combined_orders_client_description_translations")
    protected List<Translation> combinedDescriptionTranslations;

    @SerializedName("client_agreement_offer_text_translations")
    protected List<Translation> offerTranslations;

    /**
     * Takes the explicit choice from LanguageManager unless it is null, empty or "system", then
     * falls back to the current locale's language, then to "". For example, with "system" selected
     * and a German locale it returns "de". An empty result makes every getter skip its
     * translations.
     */
    public static String getSelectedLanguageCode() {
        String code = LanguageManager.getInstance().getSelectedLanguageCode();
        if (code != null && !code.isEmpty() && !code.equals("system")) {
            return code;
        }
        
        Locale locale = LanguageManager.getInstance().getCurrentLocale();
        if (locale != null) {
            String lang = locale.getLanguage();
            if (!lang.isEmpty()) {
                return lang;
            }
        }
        
        return "";
    }

    public String getCombinedOrdersClientDescription() {
        if (combinedDescriptionTranslations != null) {
            String lang = getSelectedLanguageCode();
            if (!lang.isEmpty()) {
                for (Translation tr : combinedDescriptionTranslations) {
                    if (lang.equals(tr.languageCode)) {
                        String desc = tr.name;
                        if (desc != null && !desc.isEmpty()) {
                            return desc;
                        }
                    }
                }
            }
        }
        // Unlike name and offerText, this field has no initializer, so a normally constructed
        // object without a parsed value falls back to null here.
        return combinedOrdersClientDescription;
    }

    public String getName() {
        if (translations != null) {
            String selectedCode = getSelectedLanguageCode();
            

            if (selectedCode != null && !selectedCode.isEmpty()) {
                for (Translation tr : translations) {
                    String trLanguageCode = tr.languageCode;
                    // Entries with a null code are skipped. The first entry that matches and has a
                    // non-empty name wins. A matching entry with an empty name does not end the
                    // search, so a later duplicate for the same language can still be used.
                    if (trLanguageCode != null && trLanguageCode.equals(selectedCode)) {
                        String trName = tr.name;
                        if (trName != null && !trName.isEmpty()) {
                            return trName;
                        }
                    }
                }
            }
        }
        return name;
    }

    public String getOfferText() {
        if (offerTranslations != null) {
            String lang = getSelectedLanguageCode();
            if (lang != null && !lang.isEmpty()) {
                for (Translation tr : offerTranslations) {
                    if (lang.equals(tr.languageCode)) {
                        String text = tr.name;
                        if (text != null && !text.isEmpty()) {
                            return text;
                        }
                    }
                }
            }
        }
        // Same lookup as getName, but over offerTranslations, with the plain offerText field as
        // the fallback.
        return offerText;
    }

    public void setName(String name) {
        this.name = name;
    }
}
