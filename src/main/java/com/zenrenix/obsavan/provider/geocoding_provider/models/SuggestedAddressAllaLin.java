/*
 * A suggestion model that turns the inherited street, house, poi and city, plus its own district,
 * description, transport list and kind, into display text. getTitle builds its text through
 * makeAddress and getSubtitle through getDetailText. Each caches a non-empty result in its own
 * field, so later calls return the cached text even if inputs change.
 */
package com.zenrenix.obsavan.provider.geocoding_provider.models;

import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenrenix.obsavan.provider.geocoding_provider.internal.GeocodingFacade;
import com.zenrenix.obsavan.provider.geocoding_provider.internal.GeocodingSettings;

import java.util.List;

/**
 * Titles and subtitles for suggestions of the AllaLinAddressType kind, built lazily from street,
 * house, poi, city, district and description.
 */
@Keep
public class SuggestedAddressAllaLin extends SuggestedAddress {
    /**
     * Puts a comma after the first value only: poi "Cafe", street "Lenina" and house "5" give
     * "Cafe, Lenina 5".
     */
    private static final String DOUBLE_COMMA_FMT = "%1$s, %2$s %3$s";
    private static final String TRIPLE_COMMA_FMT = "%1$s, %2$s, %3$s";
    private static final String COMMA_SEP_DOUBLE_FMT = "%1$s, %2$s";

    private final String district;
    private final boolean shouldNotAddPoiToDetailText;
    private final String description;

    /**
     * Not final and set after construction; getDetailText reads it only when the poi branch finds
     * no street.
     */
    private List<String> transport;

    private final AllaLinAddressType allaLinAddressType;

    /**
     * Caches for getTitle and getSubtitle; a null or empty value counts as not computed, so an
     * empty result is rebuilt on every call.
     */
    private String combinedTitle;
    private String combinedSubTitle;

    public SuggestedAddressAllaLin(@Nullable String street,
                                     @Nullable String house,
                                     @Nullable String poi,
                                     @Nullable String city,
                                     @Nullable String district,
                                     @Nullable String description,
                                     boolean shouldNotAddPoiToDetailText,
                                     @Nullable GeoPosition position,
                                     @NonNull AddressType addressType,
                                     @NonNull GeocodingFacade.GeocodingSource geocodingSource,
                                     @NonNull AllaLinAddressType allaLinAddressType) {

        super(street, house, poi, city, position, addressType, geocodingSource, null);
        this.district = district;
        this.description = description;
        this.shouldNotAddPoiToDetailText = shouldNotAddPoiToDetailText;
        this.allaLinAddressType = allaLinAddressType;
    }

    /**
     * Starts from the city. Only when city and poi are both present, differ ignoring case, and the
     * flag is false does it replace the city with city plus street and house. In that case, when
     * street is empty, it returns the joined transport list at once, which also skips the district
     * step below. Example: city "Kazan", poi "Cafe", street "Lenina", house "5" gives "Kazan,
     * Lenina, 5".
     */
    private String getDetailText(@Nullable String street,
                                 @Nullable String house,
                                 @Nullable String poi,
                                 @Nullable String city,
                                 @Nullable String district,
                                 boolean shouldNotAddPoiToDetailText) {
        String detailText = city;

        if (city != null && poi != null && !city.equalsIgnoreCase(poi) && !shouldNotAddPoiToDetailText) {
            if (!TextUtils.isEmpty(street)) {
                if (!TextUtils.isEmpty(house)) {
                    detailText = String.format(TRIPLE_COMMA_FMT, city, street, house);
                } else {
                    detailText = String.format(COMMA_SEP_DOUBLE_FMT, city, street);
                }
            } else if (transport != null && !transport.isEmpty()) {
                return TextUtils.join(", ", transport);
            }
        }
        // With no city the district stands alone, and the result stays null when both are null;
        // this check comes first, so the region branch below only runs with a non-null city.
        if (district != null && city == null) {
            detailText = district;
        } else if (GeocodingSettings.isTwoGisShowRegion() && !TextUtils.isEmpty(district)) {
            // Otherwise, with the region setting on, a non-empty district is added after a comma.
            detailText = String.format(COMMA_SEP_DOUBLE_FMT, detailText, district);
        }

        return detailText;
    }

    /**
     * With a poi, street and house are appended only when street, house and description are all
     * non-empty, and a COMPANY still gets just the poi; otherwise the poi alone. Without a poi the
     * result is the street, with ", house" added unless the house is null, or is empty while a
     * description is present.
     */
    private String makeAddress(@Nullable String street,
                               @Nullable String house,
                               @Nullable String poi,
                               @Nullable String description) {

        if (!TextUtils.isEmpty(poi)) {
            if (!TextUtils.isEmpty(street) && !TextUtils.isEmpty(house) && !TextUtils.isEmpty(description)) {
                if (allaLinAddressType == AllaLinAddressType.COMPANY) {
                    return poi;
                }
                return String.format(DOUBLE_COMMA_FMT, poi, street, house);
            }

            if (TextUtils.isEmpty(description)) {
                //Skip
            }
            return poi;
        } else if (TextUtils.isEmpty(description) && house == null) {
            return street;
        } else if (TextUtils.isEmpty(description)) {
            return String.format(COMMA_SEP_DOUBLE_FMT, street, house);
        } else if (TextUtils.isEmpty(house)) {
            return street;
        }

        return String.format(COMMA_SEP_DOUBLE_FMT, street, house);
    }

    @Nullable
    public String getDistrict() {
        return district;
    }

    @NonNull
    @Override
    public String getTitle() {
        // makeAddress can return a null or empty street; such a result is not kept and is
        // recomputed on the next call.
        if (combinedTitle != null && !combinedTitle.equals("")) return combinedTitle;
        combinedTitle = makeAddress(street, house, poi, description);
        return combinedTitle;
    }

    @Override
    public String getSubtitle() {
        // Same caching as getTitle, so a transport list set after a non-empty subtitle was cached
        // is not reflected; call setTransport first.
        if (combinedSubTitle != null && !combinedSubTitle.equals("")) return combinedSubTitle;
        combinedSubTitle = getDetailText(street, house, poi, city, district, shouldNotAddPoiToDetailText);
        return combinedSubTitle;
    }

    public List<String> getTransport() {
        return transport;
    }

    public void setTransport(List<String> transport) {
        this.transport = transport;
    }

    public boolean isStation() {
        return allaLinAddressType == AllaLinAddressType.STATION;
    }

    public AllaLinAddressType getAllaLinAddressType() {
        return allaLinAddressType;
    }


    /**
     * Distinct objects are equal only when address type matches and district, city, street and
     * house are all non-null and equal, so a null in any of them gives false even against an
     * identical copy. The poi must be equal or null on both sides, and then latitude and longitude
     * must match exactly.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SuggestedAddressAllaLin other = (SuggestedAddressAllaLin) o;
        if (addressType != other.addressType) return false;
        if (district == null || other.district == null || !district.equals(other.district)) return false;
        if (city == null || other.city == null || !city.equals(other.city)) return false;
        if (street == null || other.street == null || !street.equals(other.street)) return false;
        if (house == null || other.house == null || !house.equals(other.house)) return false;
        if (poi != null && other.poi != null && poi.equals(other.poi) || poi == null && other.poi == null) {
            return getLatitude() == other.getLatitude() && getLongitude() == other.getLongitude();
        }

        return false;
    }

    @NonNull
    @Override
    public String toString() {
        return "SuggestedAddressAllaLin{" +
                "street='" + street + '\'' +
                ", house='" + house + '\'' +
                ", city='" + city + '\'' +
                ", poi='" + poi + '\'' +
                ", addressType=" + addressType +
                ", sortInfo=" + sortInfo +
                ", district='" + district + '\'' +
                ", shouldNotAddPoiToDetailText=" + shouldNotAddPoiToDetailText +
                ", description='" + description + '\'' +
                ", transport=" + transport +
                ", allaLinAddressType=" + allaLinAddressType +
                ", combinedTitle='" + combinedTitle + '\'' +
                ", combinedSubTitle='" + combinedSubTitle + '\'' +
                '}';
    }

    public enum AllaLinAddressType {
        ORDINAL,
        COMPANY,
        STATION,
        UNKNOWN;

        /**
         * Returns a new array in declaration order on each call.
         */
        public static AllaLinAddressType[] getAll() {
            return new AllaLinAddressType[]{
                    ORDINAL,
                    COMPANY,
                    STATION,
                    UNKNOWN
            };
        }
    }
}
