/*
 * Parses a stored suggestion JSON object into a SuggestItem, recursing into an optional parent,
 * and turns its parts into one display line. getDisplayText picks the format by geocoderType:
 * LocalDB and TM items use formatAddress for POIs and otherwise just the city, while all other
 * geocoders combine city, street, house or poi and, for the DGis search types, may use or add the
 * district. Two customization flags change the output: house_before_street reverses the part order
 * in formatAddress, and twogis_show_region appends the district. The nested enums decode stored
 * integer indices and strings.
 */
package address;

import android.text.TextUtils;

import com.google.gson.JsonObject;

import app.customization.CustomizationManager;
import history.AddressHistoryStore;
import geo.GeoPoint;

public class SuggestItem {

    public SuggestItemType type;

    /**
     * Street name
     */
    public String street;

    /**
     * House number
     */
    public String house;

    /**
     * City name
     */
    public String city;

    /**
     * Description
     */
    public String description;

    /**
     * Point of interest name
     */
    public String poi;

    /**
     * Suggest item geographic point.
     */
    public GeoPoint geoPoint;

    /**
     * True if suggestion from map
     */
    public boolean fromMap;

    /**
     * Suggest item district name
     */
    public String district;

    /**
     * Suggest item geocoder type.
     */
    public GeocoderType geocoderType;

    public SuggestItem.AddressType addressType;

    public String name;

    public SourceType sourceType;

    public SuggestItem parent;

    public SuggestItem(JsonObject suggestItemJson) {

        // Integer enum fields are stored as declaration positions; fromIndex returns null for an
        // index past the end, and a negative index throws ArrayIndexOutOfBoundsException.
        type = SuggestItemType.fromIndex(suggestItemJson.get("suggest_item_type").getAsInt());
        street = AddressHistoryStore.getString("street", suggestItemJson);
        house = AddressHistoryStore.getString("house", suggestItemJson);
        city = AddressHistoryStore.getString("city", suggestItemJson);
        poi = AddressHistoryStore.getString("poi", suggestItemJson);
        description = AddressHistoryStore.getString("description", suggestItemJson);

        // geo_point with numeric latitude and longitude is required; a missing object or key fails
        // with NullPointerException.
        JsonObject geoPointJson = suggestItemJson.getAsJsonObject("geo_point");
        double latitude = geoPointJson.get("latitude").getAsDouble();
        double longitude = geoPointJson.get("longitude").getAsDouble();
        geoPoint = new GeoPoint(latitude, longitude);

        fromMap = suggestItemJson.get("is_from_map").getAsBoolean();
        district = AddressHistoryStore.getString("district", suggestItemJson);
        geocoderType = GeocoderType.fromIndex(suggestItemJson.get("geocoder_type").getAsInt());

        // The next four fields are optional in the JSON and stay null when their key is absent.
        addressType = null;
        if (suggestItemJson.has("type_field")) {
            addressType = AddressType.fromIndex(suggestItemJson.get("type_field").getAsInt());
        }

        name = null;
        if (suggestItemJson.has("name_field")) {
            name = suggestItemJson.get("name_field").getAsString();
        }

        sourceType = null;
        // An unknown source string decodes to UNRECOGNIZED_TYPE rather than null.
        if (suggestItemJson.has("source_type_field")) {
            sourceType = SourceType.fromValue(suggestItemJson.get("source_type_field").getAsString());
        }

        parent = null;
        // A parent_field object is parsed by this same constructor, so a chain of parents is read
        // recursively until an entry has none.
        JsonObject json = suggestItemJson.getAsJsonObject("parent_field");
        if (json != null) {
            parent = new SuggestItem(json);
        }


    }

    public String getDisplayText() {
        String result;

        // geocoderType must be non-null, because switching on a null enum throws
        // NullPointerException; that happens when geocoder_type held an index past the last
        // constant.
        switch (geocoderType) {
            case LocalDB:
            case TM:
                // Only POI items get the full formatted address; street and house items, and items
                // with no address type, show just the city.
                if (addressType == SuggestItem.AddressType.POI) {
                    result = formatAddress();
                } else {
                    result = getCity();
                }

                break;

            default: {

                boolean isRegional = (geocoderType == GeocoderType.DGisGeoSearch ||
                        geocoderType == GeocoderType.DGisCompanySearch ||
                        geocoderType == GeocoderType.DGisTransportSearch);

                result = city;
                // When city and poi both exist and differ ignoring case, street and house are
                // added, or poi if street is empty. For example, city C, poi P, street S and an
                // empty house give "C, S". Otherwise the city alone is used, which may be null.
                if (city != null && poi != null && !city.equalsIgnoreCase(poi)) {


                    if (!TextUtils.isEmpty(street)) {
                        if (!TextUtils.isEmpty(house)) {
                            result = city + ", " + street + ", " + house;
                        } else {
                            result = city + ", " + street;
                        }
                    } else {
                        result = city + ", " + poi;
                    }


                } else {
                    result = city;
                }

                // For DGis types with no city, the district replaces it, so such items still get a
                // line.
                if (isRegional && district != null && city == null) {
                    result = district;
                }

                boolean show_region = CustomizationManager.getInstance().getBoolean("twogis_show_region");
                // This requires a non-null city, so result is non-null here and the district goes
                // after the street part, for example "C, S, D".
                if (isRegional && show_region && !TextUtils.isEmpty(district) && city != null) {
                    result += ", " + district;
                }

                break;
            }

        }


        return result;
    }

    public final String formatAddress() {
        String address = "";

        boolean is_house_before_street = CustomizationManager.getInstance().getBoolean("house_before_street");

        // In UI you can see such address format:
        //
        // UI_simple_no_house ::=> city + ", " + street;
        // UI_simple_with_house  ::=> city + ", " + street  + ", " + house;
        //
        // The house part is optional.
        if (!TextUtils.isEmpty(street) && !TextUtils.isEmpty(city)) {

            if (house == null || house.length() == 0) {
                // With house_before_street set the order reverses: street S, house 7 and city C
                // give "7, S, C" instead of "C, S, 7".
                if (is_house_before_street) {
                    address = street + ", " + city;
                } else { // !is_house_before_street
                    address = city + ", " + street;
                }
            } else { // (house != null && house.length() > 0)
                if (is_house_before_street) {
                    address = house + ", " + street + ", " + city;
                } else {
                    address = city + ", " + street + ", " + house;
                }
            }
        } else if (!TextUtils.isEmpty(street) && TextUtils.isEmpty(city)) {
            // Without a city, only the street is returned and the house is dropped.
            address = street;
        } else if (!TextUtils.isEmpty(street)) {
            address = street;
        } else {
            // Without a street, the city alone is returned, which may be null or empty.
            address = city;
        }


        return address;
    }

    public final String getCity() {
        return city;
    }

    public GeoPoint getGeoPoint() {
        return geoPoint;
    }

    public boolean isFromMap() {
        return fromMap;
    }


    public enum SuggestItemType {
        GEO_INFO_TYPE,
        ADDRESS_ITEM_TYPE;

        public static SuggestItemType[] getAll() {
            return new SuggestItemType[]{GEO_INFO_TYPE, ADDRESS_ITEM_TYPE};
        }

        public static SuggestItemType fromIndex(int index) {
            return index < values().length ? values()[index] : null;
        }
    }

    /**
     * The constants' order defines what stored geocoder_type indices mean: fromIndex reads by
     * position, so inserting or reordering constants changes how saved items decode.
     */
    public enum GeocoderType {
        Unknown,
        Yandex,
        LocalDB,
        TM,
        YandexSprav,
        DGisGeoSearch,
        DGisCompanySearch,
        DGisTransportSearch,
        Google;

        public static GeocoderType[] getAll() {
            return new GeocoderType[]{
                    Unknown,
                    Yandex,
                    LocalDB,
                    TM,
                    YandexSprav,
                    DGisGeoSearch,
                    DGisCompanySearch,
                    DGisTransportSearch,
                    Google
            };
        }

        public static GeocoderType fromIndex(int index) {
            return index < values().length ? values()[index] : null;
        }
    }


    public enum AddressType {
        Street,
        POI,
        House;

        public static AddressType[] getAll() {
            return new AddressType[]{
                    Street,
                    POI,
                    House,
            };
        }

        public static AddressType fromIndex(int index) {
            return index < values().length ? values()[index] : null;
        }
    }

    public enum SourceType {
        YANDEX_TYPE("yandex"),
        LOCAL_DB_TYPE("local_db"),
        TM_TYPE("tm"),
        UNRECOGNIZED_TYPE("unrecognized"),
        TWOGIS_TYPE("2gis");

        /**
         * value is the stored string form; toString returns it and fromValue matches on it, so
         * lookups use strings such as "tm", not constant names.
         */
        public final String value;

        SourceType(String sourceType) {
            value = sourceType;
        }

        public static SourceType[] getAll() {
            return new SourceType[]{
                    YANDEX_TYPE,
                    LOCAL_DB_TYPE,
                    TM_TYPE,
                    UNRECOGNIZED_TYPE,
                    TWOGIS_TYPE
            };
        }

        /**
         * Null or unmatched input falls through to UNRECOGNIZED_TYPE.
         */
        public static SourceType fromValue(String value) {
            for (SourceType sourceType : SourceType.values()) {
                if (sourceType.toString().equals(value)) {
                    return sourceType;
                }
            }
            return UNRECOGNIZED_TYPE;
        }

        @Override
        public String toString() {
            return value;
        }
    }
}
