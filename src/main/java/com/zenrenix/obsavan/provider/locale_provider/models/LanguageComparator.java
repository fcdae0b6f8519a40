package com.zenrenix.obsavan.provider.locale_provider.models;

import java.util.Comparator;

/**
 * Orders languages by type (system, then default, then the usual ones), then by locale code.
 */
public class LanguageComparator implements Comparator<Language> {
    @Override
    public int compare(Language first, Language second) {
        int byType = first.getType().compareTo(second.getType());
        return byType != 0 ? byType : first.getLocaleCode().compareTo(second.getLocaleCode());
    }
}
