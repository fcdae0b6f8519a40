/*
 * Holds two raw lists of search output, suggestions and addresses. The getters return a fresh
 * empty list in place of a null field, and that list is not stored, so items added to it are lost.
 */
package com.zenrenix.obsavan.provider.geocoding_provider.models;

import java.util.ArrayList;

public class AddressSearchResult {
    public ArrayList suggestions;
    public ArrayList addresses;

    public ArrayList getSuggestions() {
        return suggestions != null ? suggestions : new ArrayList();
    }

    public ArrayList getAddresses() {
        return addresses != null ? addresses : new ArrayList();
    }

    public void setSuggestions(ArrayList suggestions) {
        this.suggestions = suggestions;
    }

    public void setAddresses(ArrayList addresses) {
        this.addresses = addresses;
    }
}
