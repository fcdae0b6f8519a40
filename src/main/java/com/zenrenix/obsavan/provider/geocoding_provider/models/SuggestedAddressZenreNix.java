/*
 * A suggestion that passes its sort info to the parent and builds title and subtitle from poi,
 * street, house and city, treating null and empty text alike.
 */
package com.zenrenix.obsavan.provider.geocoding_provider.models;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenrenix.obsavan.provider.geocoding_provider.internal.GeocodingFacade;

@Keep
public class SuggestedAddressZenreNix extends SuggestedAddress {

    public SuggestedAddressZenreNix(@Nullable String street,
                                      @Nullable String house,
                                      @Nullable String poi,
                                      @Nullable String city,
                                      @Nullable GeoPosition position,
                                      @NonNull AddressType addressType,
                                      @NonNull GeocodingFacade.GeocodingSource geocodingSource,
                                      @Nullable String sortInfo) {
        super(street, house, poi, city, position, addressType, geocodingSource, sortInfo);
    }

    @NonNull
    @Override
    public String getTitle() {
        // Example: poi "Cafe" gives the title "Cafe"; with no poi, street "Lenina" and house "5"
        // give "Lenina, 5", and an empty house leaves just the street.
        return poi != null && !poi.isEmpty()
                ? poi
                : house != null && !house.isEmpty() ? street + ", " + house : street;
    }

    @Override
    public String getSubtitle() {
        // Only with a non-empty poi and a non-empty street does the subtitle spell out the
        // address, for example "Lenina, 5, Kazan". Otherwise it is the city, which may be null.
        return poi != null && !poi.isEmpty()
                ? street != null && !street.isEmpty()
                ? (house != null && !house.isEmpty() ? street + ", " + house : street)
                        + (city != null && !city.isEmpty() ? ", " + city : "")
                : city
                : city;
    }
}
