/*
 * A suggestion whose title is the supplied name and whose subtitle picks between the description
 * text and the city by address type. Street, house, poi and city go to the parent with no sort
 * info.
 */
package com.zenrenix.obsavan.provider.geocoding_provider.models;

import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenrenix.obsavan.provider.geocoding_provider.internal.GeocodingFacade;

@Keep
public class SuggestedAddressYandex extends SuggestedAddress {
    private final String descriptionText;
    @NonNull private final String name;

    public SuggestedAddressYandex(@Nullable String street,
                                  @Nullable String house,
                                  @Nullable String poi,
                                  @Nullable String city,
                                  @NonNull String name,
                                  @Nullable String descriptionText,
                                  @Nullable GeoPosition position,
                                  @NonNull AddressType addressType,
                                  @NonNull GeocodingFacade.GeocodingSource geocodingSource) {

        super(street, house, poi, city, position, addressType, geocodingSource, null);
        this.name = name;
        this.descriptionText = descriptionText;
    }

    @NonNull
    @Override
    public String getTitle() {
        return name;
    }

    /**
     * Types other than HOUSE and STREET prefer a non-empty description, while HOUSE and STREET
     * prefer a non-empty city. Either way the other value is the fallback and "" the last resort.
     * Example: city "Kazan" and description "Russia" give "Kazan" for HOUSE and "Russia" for
     * POINT.
     */
    @Override
    public String getSubtitle() {
        if (addressType != AddressType.HOUSE
            && addressType != AddressType.STREET
            && !TextUtils.isEmpty(descriptionText)) {
            return descriptionText;
        } else if (!TextUtils.isEmpty(city)) {
            return city;
        } else if (!TextUtils.isEmpty(descriptionText)) {
            return descriptionText;
        } else {
            return "";
        }
    }
}
