/*
 * Turns geocoder JSON responses into SuggestedAddressYandex items. The list methods find the
 * response.GeoObjectCollection.featureMember array and pass each entry to parseGeoObject. That
 * method walks GeoObject, GeocoderMetaData and AddressDetails through the small null-tolerant
 * lookup helpers. The address kind decides how city, street and house number are filled. The
 * parser holds no state, so one instance can be shared.
 */
package geocoding;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.zenrenix.obsavan.provider.geocoding_provider.internal.GeocodingFacade;
import com.zenrenix.obsavan.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.obsavan.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.obsavan.provider.geocoding_provider.models.SuggestedAddressYandex;

import java.util.ArrayList;

import logging.ErrorLogger;

public class YandexResponseParser {

    /**
     * Reads one featureMember entry. The kind string picks the address type, the nested Country,
     * AdministrativeArea and Locality objects supply the parts, and missing parts fall back to
     * broader names. Returns early with only an area name when no Locality object exists.
     */
    public final SuggestedAddressYandex parseGeoObject(final JsonElement jsonObject) {
        JsonObject geoObjectJson = (jsonObject.getAsJsonObject() != null)
            ? jsonObject.getAsJsonObject().getAsJsonObject("GeoObject") : null;
        GeoPosition point = parsePoint(geoObjectJson);
        String description = getString(geoObjectJson, "description", null);
        JsonObject geoMetaObjectJson = (geoObjectJson != null)
            ? geoObjectJson.getAsJsonObject("metaDataProperty").getAsJsonObject("GeocoderMetaData") : null;
        String kind = (geoMetaObjectJson != null) ? geoMetaObjectJson.get("kind").getAsString() : null;
        // A missing meta object gives UNKNOWN. Any kind that is present maps to HOUSE, STREET or
        // POINT, so UNKNOWN appears only without metadata.
        SuggestedAddress.AddressType addressType = (kind != null) ? parseAddressKind(kind) : SuggestedAddress.AddressType.UNKNOWN;
        String country = null;
        String locality = null;
        String city = null;
        String district = null;
        String street = null;
        String houseNumber = null;
        String streetFull = null;

        try {
            JsonObject addressDetailsJson =
                (geoMetaObjectJson != null) ? geoMetaObjectJson.getAsJsonObject("AddressDetails").getAsJsonObject("Country") : null;
            country = (addressDetailsJson != null) ? addressDetailsJson.get("AddressLine").getAsString() : null;
            JsonObject administrationJson =
                (addressDetailsJson != null) ? addressDetailsJson.getAsJsonObject("AdministrativeArea") : null;
            // Starts empty, so a POINT or STREET with no locality and no AdministrativeArea ends
            // up with an empty city.
            String administrativeArea = "";
            JsonObject districtJson;
            JsonElement cityJson;
            // Three layouts are accepted:
            // Country.AdministrativeArea.SubAdministrativeArea.Locality, which also sets the
            // district, then Country.AdministrativeArea.Locality, then Country.Locality.
            if (administrationJson != null) {
                administrativeArea = administrationJson.get("AdministrativeAreaName").getAsString();
                districtJson = administrationJson.getAsJsonObject("SubAdministrativeArea");
                if (districtJson != null) {
                    cityJson = districtJson.get("Locality");
                    district = districtJson.get("SubAdministrativeAreaName").getAsString();
                } else {
                    cityJson = administrationJson.get("Locality");
                }
            } else {
                cityJson = (addressDetailsJson != null) ? addressDetailsJson.get("Locality") : null;
                districtJson = null;
            }
            // The instanceof test is also false for a missing member, which sends such objects to
            // the early return below.
            if (cityJson instanceof JsonObject) {
                JsonObject cityJsonObject = (JsonObject) cityJson;
                JsonObject localityJson = cityJsonObject.getAsJsonObject("DependentLocality");

                locality = getStringOrEmpty(cityJsonObject, "LocalityName");
                String dependentLocality = (localityJson != null)
                    ? localityJson.get("DependentLocalityName").getAsString() : null;
                city = locality;
                // Only POINT and STREET widen an empty LocalityName. For example, a missing
                // LocalityName becomes "" through getStringOrEmpty, and with district "X" the city
                // becomes "X", or else the administrative area name. HOUSE keeps the empty
                // locality.
                switch (addressType) {
                    case POINT:
                    case STREET:
                        if (TextUtils.isEmpty(locality)) {
                            if (!TextUtils.isEmpty(district)) {
                                city = district;
                            } else {
                                city = administrativeArea;
                            }
                        }
                        break;
                }

                // Street and house number are looked up first under Locality.Thoroughfare, then
                // under DependentLocality.Thoroughfare. getNestedString returns null for a null
                // object or any missing level, so a missing DependentLocality needs no check.
                street = getNestedString(cityJsonObject, new String[] {"Thoroughfare", "ThoroughfareName"});
                if (street == null) {
                    street = getNestedString(localityJson, new String[] {"Thoroughfare", "ThoroughfareName"});
                }
                houseNumber = getNestedString(cityJsonObject, new String[] {"Thoroughfare", "Premise", "PremiseNumber"});
                if (houseNumber == null) {
                    houseNumber = getNestedString(localityJson, new String[] {"Thoroughfare", "Premise", "PremiseNumber"});
                }
                // The object's name becomes the full street text, or the country address line when
                // the name is empty.
                String name = geoObjectJson.get("name").getAsString();
                streetFull = name;
                if (TextUtils.isEmpty(streetFull)) {
                    streetFull = country;
                }
                switch (addressType) {
                    // For a house, street falls back to DependentLocalityName and the number to
                    // DependentLocality.Premise.PremiseNumber. If no street name is found at all,
                    // the whole object name is used as the street, and a missing number becomes
                    // "". For example, name "Main St, 5" with no Thoroughfare or DependentLocality
                    // gives street "Main St, 5" and number "".
                    case HOUSE:
                        if (street == null) {
                            street = dependentLocality;
                        }
                        // Check if house number was not found in standard place (in prev block) and try some other place
                        if (houseNumber == null) {
                            houseNumber = getNestedString(localityJson, new String[] {"Premise", "PremiseNumber"});
                        }
                        if (street != null) {
                            name = street;
                        }
                        if (houseNumber == null) {
                            street = name;
                            houseNumber = "";
                        } else {
                            street = name;
                        }
                        break;
                    // Street falls back to DependentLocalityName, then to the object name, so a
                    // STREET result always has a street. POINT keeps whatever the lookups found,
                    // possibly null.
                    case STREET:
                        if (street == null) {
                            street = dependentLocality;
                        }
                        if (street == null) {
                            street = name;
                        }
                        break;
                }
                if (TextUtils.isEmpty(city)) {
                    city = "";
                }
            } else {
                // Without a locality object only the district or the address line describes the place
                String areaName = (districtJson != null && !TextUtils.isEmpty(district)) ? district : country;
                // Street, house number and city are null. The area name serves as both full street
                // and label, with "" as the label when it is null. The parsed point is kept here
                // even for STREET kinds.
                return new SuggestedAddressYandex(null, null, null, areaName, (areaName != null) ? areaName : "",
                    description, point, addressType, GeocodingFacade.GeocodingSource.YANDEX);
            }
        } catch (JsonParseException e) {
            ErrorLogger.getInstance().logException(e);
            streetFull = geoObjectJson.get("name").getAsString();
            houseNumber = null;
            city = null;
        }

        // Null when the object has no name member.
        String label = getString(geoObjectJson, "name", null);

        // STREET results carry no position, and every other kind keeps the parsed point.
        GeoPosition geoPosition = (addressType != SuggestedAddress.AddressType.STREET) ? point : null;
        return new SuggestedAddressYandex(street, houseNumber, city, streetFull, label,
            description, geoPosition, addressType, GeocodingFacade.GeocodingSource.YANDEX);
    }

    /**
     * Any kind other than "house", "street" or "route" becomes POINT. A null kind would fail in
     * the switch, which is why the caller checks for null first.
     */
    public final SuggestedAddress.AddressType parseAddressKind(String kind) {
        switch (kind) {
            case "house":
                return SuggestedAddress.AddressType.HOUSE;
            case "street":
            case "route":
                return SuggestedAddress.AddressType.STREET;
            default:
                return SuggestedAddress.AddressType.POINT;
        }
    }

    /**
     * Point.pos holds two space-separated numbers, which are passed to GeoPosition in reverse
     * order. For example, "37.62 55.75" gives GeoPosition(55.75, 37.62). A single token throws
     * ArrayIndexOutOfBoundsException, and non-numeric text throws NumberFormatException.
     */
    public final GeoPosition parsePoint(JsonObject jsonObject) {
        if (jsonObject != null && jsonObject.has("Point")) {
            JsonElement pos = jsonObject.getAsJsonObject("Point").get("pos");
            if (pos == null)
                return null;
            String coordinates = pos.getAsString();
            if (coordinates != null && !coordinates.isEmpty()) {
                String[] coords = coordinates.split(" ");
                return new GeoPosition(Double.parseDouble(coords[1]), Double.parseDouble(coords[0]));
            }
        }
        return null;
    }

    public final String getStringOrEmpty(JsonObject jsonObject, String memberName) {
        return getString(jsonObject, memberName, "");
    }

    @Nullable
    public final String getString(JsonObject jsonObject, String memberName, @Nullable String defaultValue) {
        if (jsonObject == null || memberName == null || !jsonObject.has(memberName))
            return defaultValue;
        return jsonObject.get(memberName).getAsString();
    }

    @Nullable
    public final String getNestedString(JsonObject jsonObject, String[] members) {
        if (jsonObject == null || members.length < 1)
            return null;
        if (members.length == 1)
            return getString(jsonObject, members[0], null);
        if (!jsonObject.has(members[0]))
            return null;
        JsonObject jsonSubObject = jsonObject.getAsJsonObject(members[0]);
        for (int i = 1; i < members.length - 1; i++) {
            if (!jsonSubObject.has(members[i])) {
                return null;
            }
            jsonSubObject = jsonSubObject.getAsJsonObject(members[i]);
        }
        return getString(jsonSubObject, members[members.length - 1], null);
    }

    /**
     * Gives at most one item. A null input, an empty featureMember array whose get(0) throws, or
     * any parse failure is logged and yields an empty list.
     */
    public ArrayList<SuggestedAddressYandex> parseFirstGeoObject(@Nullable JsonElement geoArrayElement) {
        ArrayList<SuggestedAddressYandex> result = new ArrayList<>();
        if (geoArrayElement == null){
            return result;
        }

        try {
            final JsonElement jsonObject = geoArrayElement.getAsJsonObject().getAsJsonObject("response")
                .getAsJsonObject("GeoObjectCollection").getAsJsonArray("featureMember").get(0);
            SuggestedAddressYandex listItem = parseGeoObject(jsonObject);
            result.add(listItem);
        } catch (Exception e) {
            ErrorLogger.getInstance().logException(e);
        }

        return result;
    }

    /**
     * Adds one item per featureMember entry. If an entry throws, the error is logged and the
     * entries parsed before it are still returned.
     */
    public ArrayList<SuggestedAddressYandex> parseAllGeoObjects(@Nullable JsonElement geoArrayElement) {
        ArrayList<SuggestedAddressYandex> result = new ArrayList<>();
        if (geoArrayElement == null)
            return result;

        try {
            final JsonArray jsonArray = geoArrayElement.getAsJsonObject().getAsJsonObject("response")
                .getAsJsonObject("GeoObjectCollection").getAsJsonArray("featureMember");
            for (JsonElement geoObject : jsonArray) {
                SuggestedAddressYandex listItem = parseGeoObject(geoObject);
                result.add(listItem);
            }
        } catch (Exception e) {
            ErrorLogger.getInstance().logException(e);
        }

        return result;
    }

}
