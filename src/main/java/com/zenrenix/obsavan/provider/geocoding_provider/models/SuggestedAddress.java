/*
 * A single address suggestion that can be built from geocoder parts, an entrance point, a
 * displayed address, a stored history address or an order draft. Each constructor fills a
 * different subset of fields and leaves the rest at their defaults. title is the shown string,
 * while street, house, city and poi are structured parts that only the geocoder and entrance
 * constructors set. getTmAddress and getFavoriteAddressSubtitle render the address as
 * "prefix/subtitle-or-city/, number". equals always compares title and favorite but compares
 * optional text fields only when both sides are non-null.
 */
package com.zenrenix.obsavan.provider.geocoding_provider.models;

import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.provider.geocoding_provider.internal.AddressParser;
import com.zenrenix.obsavan.provider.geocoding_provider.internal.GeocodingFacade;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.saved_addresses_provider.models.HistoryAddress;
import com.zenrenix.obsavan.utils.ICoordinated;
import com.zenrenix.obsavan.utils.ITitled;
import com.zenrenix.obsavan.utils.TextHelper;

import app.map.descriptor.DisplayingAddress;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Keep
public class SuggestedAddress implements ITitled, ICoordinated {

    /**
     * With matches() the whole string must end in a digit, and the lazy prefix leaves the entire
     * trailing digit run to the group. For example, "Main st 12" captures "12".
     */
    private static final Pattern HOUSE_PATTERN = Pattern.compile(".*?(\\d+)", Pattern.CASE_INSENSITIVE);

    /**
     * Stays null unless the geocoder or entrance constructor sets it. The entrance constructor may
     * take it from the entrance address instead of the source address.
     */
    protected String city = null;
    public SortInfo sortInfo = new SortInfo();
    /**
     * Содержит настоящую строку адреса
     */
    @NonNull
    private String title = "";
    /**
     * Строковое представление дополнительной информации об адресе(Не обязательное поле).
     */
    private String subtitle;
    protected String street = null;
    protected String house = null;
    protected String poi = null;
    private String name;
    private String entranceNumber;
    /**
     * Set only by the DisplayingAddress and HistoryAddress constructors, and null otherwise.
     */
    private Integer databaseId;
    private boolean favorite;
    /**
     * A value of 0 on both axes means "no coordinates": withCoordinates and isNnrecognized both
     * test against zero.
     */
    private double longitude = 0;
    private double latitude = 0;
    protected AddressType addressType = AddressType.UNKNOWN;
    private GeocodingFacade.GeocodingSource geocodingType = GeocodingFacade.GeocodingSource.UNKNOWN;
    /**
     * Copied unchanged by every constructor except the title-only one. getTmAddress uses it to
     * decide between the "street/city/, house" and "street, house" forms.
     */
    private String cleanCity;
    private String placeId;
    /**
     * Marks a point-of-interest result. In the geocoder constructor it is true only for POINT type
     * with a non-empty poi.
     */
    private boolean cleanPoi;
    private boolean needToSearchHouses;

    /**
     * The only constructor that sets just the title, and getEmpty uses it with an empty title.
     */
    public SuggestedAddress(@NonNull String addressTitle) {
        this.title = addressTitle;
        addressType = AddressType.UNKNOWN;
        geocodingType = GeocodingFacade.GeocodingSource.UNKNOWN;
    }

    /**
     * The title becomes the street alone, or "" when street is null. House and city are not folded
     * into it, and subtitle stays null. A null coord leaves both coordinates at 0, which marks the
     * address as unrecognized.
     */
    public SuggestedAddress(String street, String house, String city, String poi, GeoPosition coord, AddressType addressType, GeocodingFacade.GeocodingSource geocodingType, String placeId) {
        this.street = street;
        this.house = house;
        this.city = city;
        this.poi = poi;
        if (coord != null) {
            this.latitude = coord.getLatitude();
            this.longitude = coord.getLongitude();
        }
        this.addressType = addressType;
        this.geocodingType = geocodingType;
        this.cleanCity = city;
        this.cleanPoi = poi != null && !poi.isEmpty() && addressType == AddressType.POINT;
        this.placeId = placeId;

        this.title = (street != null) ? street : "";
    }

    public SuggestedAddress(EntrancePoint entrancePoint, SuggestedAddress suggestedAddress) {
        // With a null argument the instance keeps the field defaults: empty title, UNKNOWN types
        // and zero coordinates.
        if (Objects.isNull(entrancePoint) || Objects.isNull(suggestedAddress)) {
            return;
        }

        this.title = getEntranceTitle(entrancePoint, suggestedAddress);
        this.subtitle = suggestedAddress.getSubtitle();

        this.street = suggestedAddress.street;
        this.house = suggestedAddress.house;
        // city comes from the entrance's own address, while cleanCity on the next lines keeps the
        // source address's city. placeId is not carried over.
        this.city = getEntranceCity(entrancePoint, suggestedAddress);

        this.poi = suggestedAddress.poi;
        this.latitude = entrancePoint.getLatitude();
        this.longitude = entrancePoint.getLongitude();
        this.addressType = AddressType.ENTRANCE;
        this.geocodingType = suggestedAddress.geocodingType;
        this.cleanCity = suggestedAddress.city;
        this.cleanPoi = suggestedAddress.poi != null && !suggestedAddress.poi.isEmpty() && suggestedAddress.addressType == AddressType.POINT;
        this.name = entrancePoint.getName();
    }

    public SuggestedAddress(DisplayingAddress displayingAddress) {
        if (Objects.isNull(displayingAddress)) {
            return;
        }

        this.title = displayingAddress.getTitle();
        this.databaseId = displayingAddress.getId();
        this.subtitle = displayingAddress.getSubtitle();
        this.longitude = displayingAddress.getLongitude();
        this.latitude = displayingAddress.getLatitude();
        // Any non-empty stored name marks the address as a favorite.
        this.favorite = !TextUtils.isEmpty(displayingAddress.getName());
        this.name = displayingAddress.getName();
        this.entranceNumber = displayingAddress.getEntranceNumber();
        this.cleanCity = displayingAddress.getCleanCity();
        this.cleanPoi = displayingAddress.isCleanPoi();
    }

    public SuggestedAddress(HistoryAddress historyAddress) {
        if (Objects.isNull(historyAddress)) {
            return;
        }

        this.title = historyAddress.getTitle();
        this.subtitle = historyAddress.getSubtitle();
        this.longitude = historyAddress.getLongitude();
        this.latitude = historyAddress.getLatitude();
        this.databaseId = historyAddress.getId();
        this.favorite = !TextUtils.isEmpty(historyAddress.getName());
        this.name = historyAddress.getName();
        this.entranceNumber = historyAddress.getEntranceNumber();
        this.cleanCity = historyAddress.getCleanCity();
        // The flag is stored as an int, and only the value 1 means a clean POI.
        this.cleanPoi = historyAddress.getIsCleanPoi() == 1;
    }

    public SuggestedAddress(AddressBeforeCreating addressBeforeCreating) {
        super();
        if (addressBeforeCreating == null) return;
        // A null draft title is replaced by "" to keep the non-null title contract. street, house
        // and city stay null and the type stays UNKNOWN.
        title = addressBeforeCreating.getTitle() != null ? addressBeforeCreating.getTitle() : "";
        subtitle = addressBeforeCreating.getSubtitle();
        latitude = addressBeforeCreating.getLatitude();
        longitude = addressBeforeCreating.getLongitude();
        entranceNumber = addressBeforeCreating.getEntranceNumber();
        cleanCity = addressBeforeCreating.getCleanCity();
        cleanPoi = addressBeforeCreating.isCleanPoi();
    }

    public static SuggestedAddress getEmpty() {
        return new SuggestedAddress("");
    }

    private String getEntranceCity(EntrancePoint entrancePoint, SuggestedAddress suggestedAddress) {
        // Takes the text between the first and last '/' of the entrance address. For example,
        // "Main st /Springfield/, 5" has '/' at 8 and 20, so substring(9, 20) gives "Springfield".
        // A null address falls back to the source city.
        int cityStringPartStart = entrancePoint.getAddress() != null ? entrancePoint.getAddress().indexOf("/") : -1;
        int cityStringPartEnd = entrancePoint.getAddress() != null ? entrancePoint.getAddress().lastIndexOf("/") : -1;

        return entrancePoint.getAddress() != null ? entrancePoint.getAddress().substring(cityStringPartStart + 1, cityStringPartEnd) : suggestedAddress.city;
    }

    private String getEntranceTitle(EntrancePoint entrancePoint, SuggestedAddress suggestedAddress) {
        // Removes each "/.../" segment, then tidies the leftover " , ". For example, "Main st
        // /Springfield/, 5" becomes "Main st , 5" and then "Main st, 5". A null address keeps the
        // source title.
        return entrancePoint.getAddress() != null ? entrancePoint.getAddress().replaceAll("/.*?/", "").replaceAll(" , ", ", ") : suggestedAddress.title;
    }

    @Override
    public boolean equals(Object object) {
        if (object == this)
            return true;
        if (!(object instanceof SuggestedAddress))
            return false;

        SuggestedAddress otherObject = (SuggestedAddress) object;

        // title and favorite must always match, with title compared ignoring case. Each optional
        // field is compared only when both sides are non-null, so a null on either side matches
        // any value.
        boolean equalsTitle = title.equalsIgnoreCase(otherObject.title);
        boolean equalsSubTitle = (subtitle != null && otherObject.subtitle != null) ? subtitle.equalsIgnoreCase(otherObject.subtitle) : true;
        boolean equalsStreet = (street != null && otherObject.street != null) ? street.equalsIgnoreCase(otherObject.street) : true;
        boolean equalsHouse = (house != null && otherObject.house != null) ? house.equalsIgnoreCase(otherObject.house) : true;
        boolean equalsCity = (city != null && otherObject.city != null) ? city.equalsIgnoreCase(otherObject.city) : true;
        boolean equalsPoi = (poi != null && otherObject.poi != null) ? poi.equalsIgnoreCase(otherObject.poi) : true;
        boolean equalsFavorite = (favorite == otherObject.favorite);
        boolean equalsName = (name != null && otherObject.name != null) ? name.equalsIgnoreCase(otherObject.name) : true;
        boolean equalsEntranceNumber = (entranceNumber != null && otherObject.entranceNumber != null) ? entranceNumber.equalsIgnoreCase(otherObject.entranceNumber) : true;

        return equalsTitle && equalsSubTitle && equalsStreet && equalsHouse && equalsCity && equalsPoi && equalsFavorite && equalsName && equalsEntranceNumber;
    }

    /**
     * Uses only the fields that equals always compares: the title ignoring case, and favorite.
     */
    @Override
    public int hashCode() {
        int result = favorite ? 1231 : 1237;
        for (int i = 0; i < title.length(); i++) {
            // Case folding through upper then lower makes titles that equalsIgnoreCase accepts
            // hash alike. The 1231/1237 seed is the standard Boolean hash of favorite.
            result = 31 * result + Character.toLowerCase(Character.toUpperCase(title.charAt(i)));
        }
        return result;
    }

    public AddressType getAddressType() {
        return addressType;
    }

    public String getCity() {
        return city;
    }

    public String getCleanCity() {
        return cleanCity;
    }

    /**
     * Only a POINT with a non-empty poi uses the poi. Every other case returns street, which may
     * be null.
     */
    public String getComparableTitle() {
        if (addressType != AddressType.POINT) return street;
        if (poi == null || poi.isEmpty()) return street;

        return poi;
    }

    public Integer getDatabaseId() {
        return databaseId;
    }

    public String getEntranceNumber() {
        return entranceNumber;
    }

    public String getFavoriteAddressSubtitle() {
        // Returns "" unless the cleaned title ends in a digit. For example, if the cleaned title
        // is "Main st 12" and subtitle is "Springfield", the result is "Main st/Springfield/, 12".
        String cityAddress = AddressParser.removeIgnoredWords(title);

        Matcher valueMatcher = HOUSE_PATTERN.matcher(cityAddress);
        String subtitle = "";

        if (cityAddress != null && !cityAddress.isEmpty() && valueMatcher.matches() && (valueMatcher.groupCount() > 0)) {
            String value = valueMatcher.group(1);

            // Uses the first occurrence of the captured digits, which may come earlier in the
            // string than the trailing run it was taken from.
            int start = cityAddress.indexOf(value);

            if (start > -1) {
                String cityPart = cityAddress.substring(0, start).trim();

                subtitle = String.format("%1$s/%2$s/, %3$s", cityPart, this.subtitle, value);
            } else {
                subtitle = String.format("%1$s/%2$s/", cityAddress, this.subtitle);
            }
        }

        return subtitle;
    }

    public GeocodingFacade.GeocodingSource getGeocodingType() {
        return geocodingType;
    }

    public String getHouse() {
        return house;
    }

    public String getIdentityString() {
        // A null house becomes empty, and the double space this leaves is collapsed. For example,
        // street "Main st", house null and city "Springfield" give "Main st Springfield".
        return String.format("%1$s %2$s %3$s",
                street,
                house != null ? house : "",
                city)
                .replaceAll("\\s{2,}", " ");
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    public String getPlaceId() {
        return placeId;
    }

    public String getPoi() {
        return poi;
    }

    public String getStreet() {
        return street;
    }

    public String getSubtitle() {
        return subtitle;
    }

    @NonNull
    @Override
    public String getTitle() {
        return title;
    }

    public String getTmAddress() {
        // Non-favorites that lack a title or subtitle are rebuilt from the structured parts. Clean
        // POIs go through an AddressBeforeCreating/AddressAfterCreating round trip. Otherwise
        // street "Main st", cleanCity "Springfield" and house "5" give "Main st/Springfield/, 5",
        // or "Main st, 5" without a cleanCity.
        if (!isFavorite() && (TextUtils.isEmpty(title) || TextUtils.isEmpty(subtitle))) {
            if (isCleanPoi()) {
                return new AddressAfterCreating(new AddressBeforeCreating(this), true).getTmAddress();
            }

            return cleanCity != null && !cleanCity.isEmpty()
                    ? String.format("%1$s/%2$s/, %3$s", street, cleanCity, house)
                    : String.format("%1$s, %2$s", street, house);
        } else {
            // Matches a title that ends in digits optionally followed by one non-digit, such as
            // "12a". The lazy prefix lets the group take the whole final number.
            Matcher matcher = Pattern.compile(".*?(\\d+\\D?)$").matcher(title);

            if (matcher.find()) {
                String value = matcher.group(1);

                if ((value != null) && !value.trim().isEmpty() && !title.isEmpty()) {
                    value = value.trim();

                    if (!value.isEmpty()) {
                        int valueStart = title.indexOf(value);

                        if (valueStart != -1) {
                            // For example, title "Main st 12a" with subtitle "Springfield" yields
                            // cityPart "Main st". If trimSeparators leaves that unchanged, the
                            // result is "Main st/Springfield/, 12a".
                            String cityPart = title.substring(0, valueStart).trim();

                            cityPart = TextHelper.trimSeparators(cityPart);

                            if (!cityPart.isEmpty()) {
                                return String.format("%1$s/%2$s/, %3$s", cityPart, this.subtitle, value);
                            }
                        }
                    }
                }
            }

            // Reached when the title has no trailing number or nothing precedes the number. The
            // whole title is then used as the prefix.
            return String.format("%1$s/%2$s/", title, subtitle);
        }
    }

    public boolean hasPlaceId() {
        return placeId != null && !placeId.isEmpty();
    }

    public boolean isByLocationAddress() {
        // Reads the resource string on each call through the application singleton. The title must
        // equal the fixed literal exactly or the resource string ignoring case. The subtitle must
        // also be empty and at least one coordinate non-zero.
        String viewOnlyByCoordsString = ObsavanApplication.instance().getResources().getString(R.string.address_view_only_coordinates);

        return (title.equals("По координатам") || title.equalsIgnoreCase(viewOnlyByCoordsString))
                && TextUtils.isEmpty(subtitle) && this.withCoordinates();
    }

    public boolean isCleanPoi() {
        return cleanPoi;
    }

    public boolean isEntranceAddress() {
        return getAddressType() != null && getAddressType().equals(AddressType.ENTRANCE);
    }

    public boolean isFavorite() {
        return favorite;
    }

    public boolean isNeedToSearchHouses() {
        return needToSearchHouses;
    }

    /**
     * The exact negation of withCoordinates: true only when both coordinates are exactly 0.
     */
    public boolean isNnrecognized() {
        return latitude == 0 && longitude == 0;
    }

    public boolean isStreet() {
        return addressType != null && addressType == AddressType.STREET;
    }

    /**
     * Gives the same result as isStreet.
     */
    public boolean isStreetAddress() {
        return getAddressType() != null && getAddressType().equals(AddressType.STREET);
    }

    public void setHouse(String house) {
        this.house = house;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setNeedToSearchHouses(boolean needToSearchHouses) {
        this.needToSearchHouses = needToSearchHouses;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTitle(@NonNull String title) {
        this.title = title;
    }

    @NonNull
    @Override
    public String toString() {
        return "SuggestedAddress{" +
                "title='" + title + '\'' +
                ", subtitle='" + subtitle + '\'' +
                ", city='" + city + '\'' +
                ", name='" + name + '\'' +
                ", street='" + street + '\'' +
                ", house='" + house + '\'' +
                ", poi='" + poi + '\'' +
                ", databaseId=" + databaseId +
                ", favorite=" + favorite +
                ", longitude=" + longitude +
                ", latitude=" + latitude +
                ", addressType=" + addressType +
                ", entranceNumber='" + entranceNumber + ", placeId='" + placeId + '\'' +
                '}';
    }

    @Override
    public boolean withCoordinates() {
        // One non-zero axis is enough here, unlike GeoPosition.withCoordinates, which needs both.
        return (latitude != 0) || (longitude != 0);
    }

    public enum AddressType {
        HOUSE,
        STREET,
        POINT,
        ENTRANCE,
        CITY,
        UNKNOWN;

        /**
         * Returns a fresh array on each call, so callers may modify it without affecting other
         * callers. The order matches the declaration order.
         */
        public static AddressType[] allTypes() {
            return new AddressType[]{HOUSE, STREET, POINT, ENTRANCE, CITY, UNKNOWN};
        }
    }

    /**
     * A plain holder whose fields start as null and 0 in every new SuggestedAddress.
     */
    public static class SortInfo {
        public String primaryName;
        public String secondaryName;
        public String district;
        public String zone;
        public String building;
        public String[] tags;
        public String[] aliases;
        public double rating;
    }
}
