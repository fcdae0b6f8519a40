/*
 * A suggestion from the local database whose title is chosen by address type and whose subtitle is
 * the stored city, which may be null.
 */
package com.zenrenix.obsavan.provider.geocoding_provider.models;

import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenrenix.obsavan.provider.geocoding_provider.internal.GeocodingFacade;

@Keep
public class SuggestedAddressLocalDB extends SuggestedAddress {

    public SuggestedAddressLocalDB(@Nullable String street,
                                   @Nullable String house,
                                   @Nullable String poi,
                                   @Nullable String city,
                                   @Nullable GeoPosition position,
                                   @NonNull AddressType addressType,
                                   @NonNull GeocodingFacade.GeocodingSource geocodingSource) {
        super(street, house, poi, city, position, addressType, geocodingSource, null);
    }

    @NonNull
    @Override
    public String getTitle() {
        // POINT gives the poi and STREET the street. HOUSE gives "street, house", or the street
        // alone when the house is empty; with an empty street it falls through to default and
        // returns "". Any other type also returns "", since the position of default among the
        // cases does not affect matching.
        switch (addressType) {
            case POINT:
                return poi;
            case HOUSE:
                if (!TextUtils.isEmpty(street) && !TextUtils.isEmpty(house)) {
                    return street + ", " + house;
                } else if (!TextUtils.isEmpty(street) && TextUtils.isEmpty(house)) {
                    return street;
                }
            default:
                return "";
            case STREET:
                return street;
        }
    }

    @Override
    public String getSubtitle() {
        return city;
    }
}
