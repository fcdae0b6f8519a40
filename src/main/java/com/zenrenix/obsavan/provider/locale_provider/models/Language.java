/*
 * A locale code paired with a language type. Equality and hash code both use the code and the
 * type, so they agree, while toString prints only the code, so two languages differing only by
 * type print alike.
 */
package com.zenrenix.obsavan.provider.locale_provider.models;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

@Keep
public class Language {

    private String localeCode;
    private LanguageType type;

    public Language(String localeCode, LanguageType type) {
        this.localeCode = localeCode;
        this.type = type;
    }

    public String getLocaleCode() {
        return localeCode;
    }

    public LanguageType getType() {
        return type;
    }

    @NonNull
    @Override
    public String toString() {
        return localeCode;
    }

    /**
     * Both fields are dereferenced here and in hashCode, so they must be non-null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Language language = (Language) o;

        return localeCode.equals(language.localeCode) && type == language.type;
    }

    @Override
    public int hashCode() {
        // Combines the code's hash and the enum's hash with the usual 17 and 31 multipliers.
        int result = 17;
        result = 31 * result + localeCode.hashCode();
        result = 31 * result + type.hashCode();
        return result;
    }

    public enum LanguageType {
        SYSTEM,
        DEFAULT,
        USUAL;

        /**
         * Returns a new array in declaration order on each call.
         */
        public static LanguageType[] getAll() {
            return new LanguageType[]{
                    SYSTEM,
                    DEFAULT,
                    USUAL
            };
        }
    }
}
