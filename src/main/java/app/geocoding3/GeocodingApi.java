/*
 * Looks up addresses for a typed street or place through ObsavanApiClient.reverseGeocodeWithTM and
 * turns the JSON reply into suggestion objects. The city getters read the selected city from
 * VtmCityManager, falling back to the first listed city, and supply the center and radius of its
 * circle as search bounds. The request methods build the query text and return the raw body or
 * null. parseAddresses walks data.addresses and, for point, street and house entries, splits mixed
 * text into street, house, city and point using comma, keyword and digit rules. searchAddresses
 * and searchAddressesWithFlags chain a request into parseAddresses, so a failed request becomes an
 * empty list; the class keeps no state of its own beyond the singletons it calls.
 */
package app.geocoding3;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.obsavan.provider.geocoding_provider.internal.AddressParser;
import com.zenrenix.obsavan.provider.geocoding_provider.internal.GeocodingFacade;
import com.zenrenix.obsavan.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.obsavan.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.obsavan.provider.geocoding_provider.models.SuggestedAddressZenreNix;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.obsavan.utils.TextHelper;

import api.client.ObsavanApiClient;
import app.vtm.selection.VtmCityManager;
import logging.ErrorLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Response;

/**
 * Static helpers that query the geocoder through ObsavanApiClient and turn its JSON into
 * SuggestedAddressZenreNix items. There are no instance members, and being abstract the class
 * cannot be instantiated directly.
 */
public abstract class GeocodingApi {

    /**
     * Captures the whole run of digits at the very end of the text. The reluctant prefix stops at
     * the first position from which only digits remain, so for "Main St 12" group 1 is "12". Text
     * that does not end in a digit gives no match.
     */
    public static final Pattern TRAILING_NUMBER_PATTERN = Pattern.compile(".*?(\\d+)$");
    /**
     * Splits text at its first run of digits. Group 1 is the leading non-digit text, which may be
     * empty; group 2 is the digits; group 3 is everything after them. For "Main St 7 Springfield"
     * the groups are "Main St ", "7" and " Springfield". Text with no digit gives no match.
     */
    public static final Pattern NUMBER_SPLIT_PATTERN = Pattern.compile("(\\D*)(\\d+)(.*)");

    /**
     * Returns the latitude of the city circle, using the selected city or, failing that, the first
     * city from getCities(false). It returns null when there is no city at all, when the city has
     * no circle, or when the latitude is zero or negative, so a latitude of exactly 0 counts as no
     * value.
     */
    public static Double getCityLatitude() {
        CityInfo cur = VtmCityManager.getInstance().getSelectedCity();
        if (cur == null) {
            List<CityInfo> cityList = VtmCityManager.getInstance().getCities(false);
            cur = !cityList.isEmpty() ? cityList.get(0) : null;
            if (cur == null) return null;
        }
        CityInfo.CityCircle circle = cur.getCityCircle();
        if (circle == null) return null;
        double latitude = circle.getLatitude();
        return latitude > 0 ? latitude : null;
    }

    /**
     * Does the same lookup as getCityLatitude but for longitude. The city is fetched again here,
     * so each getter queries VtmCityManager on its own. A zero or negative longitude also comes
     * back as null.
     */
    public static Double getCityLongitude() {
        CityInfo cur = VtmCityManager.getInstance().getSelectedCity();
        if (cur == null) {
            List<CityInfo> cityList = VtmCityManager.getInstance().getCities(false);
            cur = !cityList.isEmpty() ? cityList.get(0) : null;
            if (cur == null) return null;
        }
        CityInfo.CityCircle circle = cur.getCityCircle();
        if (circle == null) return null;
        double longitude = circle.getLongitude();
        return longitude > 0 ? longitude : null;
    }

    /**
     * Does the same lookup for the circle radius, which is a float widened to double. A radius of
     * zero or below yields null, and searchAddresses then passes null for it.
     */
    public static Double getCityRadius() {
        CityInfo cur = VtmCityManager.getInstance().getSelectedCity();
        if (cur == null) {
            List<CityInfo> cityList = VtmCityManager.getInstance().getCities(false);
            cur = !cityList.isEmpty() ? cityList.get(0) : null;
            if (cur == null) return null;
        }
        CityInfo.CityCircle circle = cur.getCityCircle();
        if (circle == null) return null;
        float radius = circle.getRadius();
        return radius > 0 ? (double) radius : null;
    }

    /**
     * Builds the query text and makes one geocoder call, returning the reply body or null. How
     * street and fullLabel combine depends on str. The flags are passed by position: placeRequest
     * first, then two fixed true values, then str. Reordering the arguments here changes which
     * client parameter each value fills.
     */
    public static JsonObject requestAddresses(String street, String fullLabel, String centerLat, String centerLon, boolean inUrbanOnly, boolean verboseErrDesc, boolean placeRequest, boolean str, boolean usePoints, boolean useAddresses, boolean useStreets, Double cityLat, Double cityLon, Double cityRadius, String language, String contractId) {
        ObsavanApiClient obsavanApiClient = ObsavanApiClient.getInstance();
        String addr;
        String search;
        // When str is set, the two texts travel separately: street goes as the main text and
        // fullLabel as the separate search argument.
        if (str) {
            addr = street;
            search = fullLabel;
        }else {
            // Otherwise both are joined into one string and the separate search argument is null.
            // For street "Main St" and fullLabel "12" the text is "Main St 12". An empty or null
            // fullLabel leaves just the street, with no trailing space.
            addr = street
                    + (!TextUtils.isEmpty(fullLabel) ? (" " + fullLabel) : "");
            search = fullLabel;
        }
        // The three city values may each be null, because searchAddresses passes whatever the city
        // getters return.
        Response<JsonObject> response = obsavanApiClient.reverseGeocodeWithTM(placeRequest, true, true, str,
                addr, str ? search : null,
                centerLat,
                centerLon,
                inUrbanOnly,
                verboseErrDesc,
                usePoints,
                useAddresses,
                useStreets,
                cityLat,
                cityLon,
                cityRadius,
                language,
                contractId);

        // A missing response and a response with a null body end the same way. Both are logged
        // once and returned as null, which parseAddresses turns into an empty list.
        if (response != null && response.body() != null) {
            return response.body();
        }

        ErrorLogger.getInstance().logError(GeocodingApi.class, "TAXI_MASTER", "response или response.body null");

        return null;
    }

    /**
     * Never returns null. It returns an empty list when the response, "data" or "addresses" is
     * absent. Any exception inside the loop ends parsing at the outer catch, and the items added
     * so far are returned. The raw list holds only SuggestedAddressZenreNix.
     */
    public static ArrayList parseAddresses(JsonObject response) {
        ArrayList<SuggestedAddressZenreNix> updatedItems = new ArrayList<>();
        if (response == null) {
            return updatedItems;
        }
        try {
            JsonObject dataObj = response.getAsJsonObject("data");
            if (dataObj == null) {
                return updatedItems;
            }
            JsonArray addressesArray = dataObj.getAsJsonArray("addresses");
            if (addressesArray == null) {
                return updatedItems;
            }
            // Each array entry produces exactly one suggestion, in array order, whatever its kind.
            // The loop stops only when an exception reaches the outer catch.
            final Iterator<JsonElement> iterator = addressesArray.iterator();
            while (iterator.hasNext()) {
                JsonObject addressesObj = (JsonObject) iterator.next();

                // place_id is optional; an entry without it gets a null id.
                String placeID = null;
                JsonElement placeIdElement = addressesObj.get("place_id");
                if (placeIdElement != null) placeID = placeIdElement.getAsString();

                // The fields start empty rather than null. An entry with no kind, or with a kind
                // other than the four handled below, still yields a suggestion: empty street,
                // house, city and point, a null type and no position.
                String city = "";
                String street = "";
                String house  = "";
                String point  = "";
                GeoPosition geoPosition = null;

                SuggestedAddress.AddressType addressType = null;

                JsonElement type = addressesObj.get("kind");
                if (type != null) {
                    String typeStr = type.getAsString();
                    if (typeStr != null) {
                        // The switch only sets the type. Which fields get read is decided by the
                        // string comparisons after it, and an unmatched kind leaves the type null.
                        switch (typeStr) {
                            case "street": {
                                addressType = SuggestedAddress.AddressType.STREET;
                                break;
                            }
                            case "house": {
                                addressType = SuggestedAddress.AddressType.HOUSE;
                                break;
                            }
                            case "city": {
                                addressType = SuggestedAddress.AddressType.CITY;
                                break;
                            }
                            case "point": {
                                addressType = SuggestedAddress.AddressType.POINT;
                                break;
                            }
                        }

                        // A city entry reads only its city field. No coordinates are read for it,
                        // so its position stays null. The field must be present, because a missing
                        // member makes get return null and the call on it throws, ending the
                        // parse.
                        if (typeStr.equals("city")) {
                            city = addressesObj.get("city").getAsString();
                        }
                        else if (typeStr.equals("point")) {
                            // All four fields must be present in a point entry. A missing one
                            // throws here and stops the whole list at this entry; items added
                            // earlier are kept.
                            city   = addressesObj.get("city").getAsString();
                            street = addressesObj.get("street").getAsString();
                            house  = addressesObj.get("house").getAsString();
                            point  = addressesObj.get("point").getAsString();

                            // When street is empty but point contains brackets, the bracketed text
                            // becomes the street and the text before it becomes the point.
                            // "Central Station (Main St)" gives street "Main St" and point
                            // "Central Station". Only the first "(" and the first ")" are used.
                            if (point != null && point.contains("(") && point.contains(")") && (street == null || street.isEmpty())) {
                                int indexOfBr = point.indexOf("(");
                                street = point.substring(indexOfBr + 1, point.indexOf(")"));
                                point  = point.substring(0, indexOfBr).trim();
                            }

                            String pointUpCase;
                            int indexLastComma = -1;
                            // If there is still no street, look for a split position in the
                            // upper-cased point. A comma wins first. Otherwise the keywords are
                            // tried in the listed order, and the first one found sets the
                            // position, even if a later keyword appears earlier in the text. For
                            // "Mall, Main St" the split is at index 4.
                            if ((street == null || street.isEmpty()) && (point != null && !point.isEmpty())) {
                                pointUpCase = point.toUpperCase();
                                if (point.contains(",")) indexLastComma = pointUpCase.indexOf(",");
                                else if (pointUpCase.contains("УЛ."))indexLastComma = pointUpCase.indexOf("УЛ.");
                                else if (pointUpCase.contains("УЛИЦА"))indexLastComma = pointUpCase.indexOf("УЛИЦА");
                                else if (pointUpCase.contains("ПР."))indexLastComma = pointUpCase.indexOf("ПР.");
                                else if (pointUpCase.contains("ПРОСПЕКТ"))indexLastComma = pointUpCase.indexOf("ПРОСПЕКТ");
                                else if (pointUpCase.contains("ПЕР."))indexLastComma = pointUpCase.indexOf("ПЕР.");
                                else if (pointUpCase.contains("ПЕРЕУЛОК"))indexLastComma = pointUpCase.indexOf("ПЕРЕУЛОК");
                                else if (pointUpCase.contains("БУЛЬВАР"))indexLastComma = pointUpCase.indexOf("БУЛЬВАР");
                                else if (pointUpCase.contains("ПЛ."))indexLastComma = pointUpCase.indexOf("ПЛ.");
                                else if (pointUpCase.contains("ПЛОЩАДЬ"))indexLastComma = pointUpCase.indexOf("ПЛОЩАДЬ");
                                else if (pointUpCase.contains("ШОССЕ"))indexLastComma = pointUpCase.indexOf("ШОССЕ");

                                // Split the point text into a point name and a street part
                                String newPoint = point;
                                // The text from the split position onward becomes the street, and
                                // the text before it becomes the new point. Each part is trimmed
                                // with TextHelper.trimSeparators and loses one trailing bracket. A
                                // keyword split keeps the keyword at the start of the street. If a
                                // keyword starts the point, the split is at 0 and the whole text
                                // becomes the street. An exception here is logged, and any value
                                // assigned before it is kept.
                                if (indexLastComma > -1) {
                                    try {
                                        street = TextHelper.trimSeparators(point.substring(indexLastComma).trim());
                                        newPoint = TextHelper.trimSeparators(point.substring(0, indexLastComma).trim().trim());
                                        if (street != null && street.length() > 1 && (street.endsWith(")") || street.endsWith("(")))
                                            street = street.substring(0, street.length() - 1).trim();
                                        if (newPoint != null && newPoint.length() > 1 && (newPoint.endsWith(")") || newPoint.endsWith("(")))
                                            newPoint = newPoint.substring(0, newPoint.length() - 1).trim();
                                    } catch (Exception e) {
                                        ErrorLogger.getInstance().logException(e);
                                    }
                                }

                                // This second attempt runs only when the first pass left street
                                // empty and newPoint has text. When street is an empty string,
                                // none of its keyword checks match, so the position comes from the
                                // final branch: the last comma in the point, if there is one.
                                if ((street == null || street.isEmpty()) && (newPoint != null && !newPoint.isEmpty())) {
                                    String pointUp = point.toUpperCase();
                                    String streetUp = street.toUpperCase();
                                    if (streetUp.contains(",")) indexLastComma = pointUp.lastIndexOf(",");
                                    else if (streetUp.contains("УЛ.")) indexLastComma = pointUp.lastIndexOf(",");
                                    else if (streetUp.contains("УЛИЦА")) indexLastComma = pointUp.lastIndexOf(",");
                                    else if (streetUp.contains("ПР.")) indexLastComma = pointUp.lastIndexOf(",");
                                    else if (streetUp.contains("ПРОСПЕКТ")) indexLastComma = pointUp.lastIndexOf(",");
                                    else if (streetUp.contains("ПЕР.")) indexLastComma = pointUp.lastIndexOf(",");
                                    else if (streetUp.contains("ПЕРЕУЛОК")) indexLastComma = pointUp.lastIndexOf(",");
                                    else if (streetUp.contains("БУЛЬВАР")) indexLastComma = pointUp.lastIndexOf(",");
                                    else if (streetUp.contains("ПЛ.")) indexLastComma = pointUp.lastIndexOf(",");
                                    else if (streetUp.contains("ПЛОЩАДЬ")) indexLastComma = pointUp.lastIndexOf(",");
                                    else if (streetUp.contains("ШОССЕ")) indexLastComma = pointUp.lastIndexOf(",");
                                    else if (pointUp.contains(",")) indexLastComma = pointUp.lastIndexOf(",");
                                }

                                // Repeats the split at that last-comma position, but only if
                                // street is still empty and newPoint still has text. The same
                                // trimming and bracket stripping apply, and a failure is only
                                // logged.
                                if (indexLastComma > -1 && (street == null || street.isEmpty()) && (newPoint != null && !newPoint.isEmpty())) {
                                    try {
                                        street = TextHelper.trimSeparators(point.substring(indexLastComma).trim()).trim();
                                        newPoint = TextHelper.trimSeparators(point.substring(0, indexLastComma).trim().trim()).trim();
                                        if (street != null && street.length() > 1 && (street.endsWith(")") || street.endsWith("(")))
                                            street = street.substring(0, street.length() - 1).trim();
                                        if (newPoint != null && newPoint.length() > 1 && (newPoint.endsWith(")") || newPoint.endsWith("(")))
                                            newPoint = newPoint.substring(0, newPoint.length() - 1).trim();
                                    } catch (Exception e) {
                                        ErrorLogger.getInstance().logException(e);
                                    }
                                }
                                // The point keeps only the part before the split. If no split
                                // happened, newPoint still holds the original point text.
                                point = newPoint;
                            }

                            // Split the street text into city, street and house parts
                            if (city == null || (city.isEmpty() && house == null) || (house.isEmpty() && street != null && !street.isEmpty())) {
                                // The guard above runs this split when street has text but house
                                // is empty (or when city is null, or when city is empty and house
                                // is null). The current city name from AddressParser selects the
                                // first rule. Any exception falls to the final catch, which copies
                                // street into house.
                                try {
                                    String cityName = AddressParser.getCurrentCityName();
                                    int index = street != null ? street.indexOf(cityName) : -1;
                                    // When the city name is found inside street, the text before
                                    // it gives street and house, and the text from it up to the
                                    // next comma gives city. For "Main St 12, Springfield, Region"
                                    // with city "Springfield": callName is "Main St 12" once one
                                    // trailing comma is dropped, house is "12", city comes from
                                    // "Springfield", and street is "Main St" after the last "12"
                                    // is cut off.
                                    if (index != -1) {
                                        String callName = street.substring(0, index).trim();
                                        if (callName.startsWith(",")) callName = callName.substring(1);
                                        if (callName.endsWith(",")) callName = callName.substring(0, callName.length() - 1);
                                        String ostCallName = "";
                                        Matcher matcher = TRAILING_NUMBER_PATTERN.matcher(callName);
                                        // A trailing number equal to "0" is dropped, so house
                                        // becomes empty and street keeps all of callName.
                                        if (matcher.find() && (ostCallName = matcher.group(1)) != null) {
                                            if (ostCallName.trim().equals("0")) ostCallName = "";
                                            else ostCallName = ostCallName.trim();
                                        } else ostCallName = "";
                                        String cityPart = street.substring(index).trim();
                                        index = cityPart.indexOf(",");
                                        if (index != -1) cityPart = cityPart.substring(0, index);
                                        city = TextHelper.trimSeparators(cityPart);
                                        house = TextHelper.trimSeparators(ostCallName);
                                        try {
                                            if (!ostCallName.isEmpty()) {
                                                // lastIndexOf cuts the trailing occurrence of the
                                                // number, even if the same digits also appear
                                                // earlier in the name.
                                                index = callName.lastIndexOf(ostCallName);
                                                if (index != -1) callName = callName.substring(0, index).trim();
                                            }
                                            if (callName.endsWith(",")) callName = callName.substring(0, callName.length() - 1);
                                            street = TextHelper.trimSeparators(callName);
                                        } catch (Throwable ex) {
                                            ErrorLogger.getInstance().logException(ex);
                                        }
                                    } else if (street.toUpperCase().contains(" Д.")) {
                                        // With no city name but " Д." present, the text before the
                                        // marker is the street and the text after its three
                                        // characters is the house. "Main St Д. 5" gives street
                                        // "Main St" and house "5". If reading the house throws,
                                        // house takes the whole street text.
                                        int houseIndex = street.toUpperCase().indexOf(" Д.");
                                        String streetPart = TextHelper.trimSeparators(street.substring(0, houseIndex).trim()).trim();
                                        try {
                                            house = TextHelper.trimSeparators(street.substring(houseIndex + 3).trim()).trim();
                                        } catch (Throwable ex) {
                                            house = street;
                                            ErrorLogger.getInstance().logException(ex);
                                        }
                                        street = streetPart;
                                    } else {
                                        // Otherwise split at the first run of digits. The digits
                                        // become the house; the leading text becomes the street,
                                        // or the whole text if nothing precedes the digits; the
                                        // rest fills city only when city is empty. "Main St 7
                                        // Springfield" gives street "Main St", house "7" and, with
                                        // no city yet, city "Springfield".
                                        Matcher matcher = NUMBER_SPLIT_PATTERN.matcher(street);
                                        if (matcher.find()) {
                                            String callName = TextHelper.trimSeparators(matcher.group(1));
                                            String ostCallName = TextHelper.trimSeparators(matcher.group(2));
                                            String ostCallName2 = TextHelper.trimSeparators(matcher.group(3));

                                            if ((callName == null) || (callName.isEmpty())) callName = street;
                                            if ((ostCallName != null) && (!ostCallName.isEmpty())) house = ostCallName;
                                            else house = street;
                                            if (((city == null) || (city.isEmpty())) && ((ostCallName2 != null) && (!ostCallName2.isEmpty())))
                                                city = ostCallName2;
                                            street = callName;
                                        } else {
                                            // When there is no digit anywhere, house is set to
                                            // null rather than left empty, and street stays
                                            // unchanged.
                                            house = null;
                                        }
                                    }
                                } catch (Throwable ex) {
                                    // Any failure during the split copies the whole street text
                                    // into house. Street keeps whatever value it had reached.
                                    house = street;
                                    ErrorLogger.getInstance().logException(ex);
                                }
                            }

                            // Coordinates are optional. A missing or non-numeric lat or lon is
                            // logged and leaves the position null, but the entry is still added.
                            try {
                                double lat = addressesObj.get("lat").getAsDouble();
                                double lon = addressesObj.get("lon").getAsDouble();
                                geoPosition = new GeoPosition(lat, lon);
                            } catch (Exception e) {
                                ErrorLogger.getInstance().logException(e);
                            }
                        } else if (typeStr.equals("street") || typeStr.equals("house")) {
                            // Street and house entries read the same three fields, all of them
                            // required. A missing one ends the parse, as in the point branch.
                            city   = addressesObj.get("city").getAsString();
                            street = addressesObj.get("street").getAsString();
                            house  = addressesObj.get("house").getAsString();

                            // Runs when street is empty but house has text (or when city is null,
                            // or when city is empty and street is null). The house text is taken
                            // apart with the same city-name and digit rules as the point branch,
                            // but without the " Д." rule.
                            if (city == null || (city.isEmpty() && street == null) || (street.isEmpty() && house != null && !house.isEmpty())) {
                                try {
                                    String cityName = AddressParser.getCurrentCityName();
                                    // Here the city-name search runs on house instead of street. A
                                    // match yields city, house and street exactly as in the point
                                    // branch.
                                    int index = house.indexOf(cityName);
                                    if (index != -1) {
                                        String callName = house.substring(0, index).trim();
                                        if (callName.startsWith(",")) callName = callName.substring(1);
                                        if (callName.endsWith(",")) callName = callName.substring(0, callName.length() - 1);
                                        String ostCallName = "";
                                        Matcher matcher = TRAILING_NUMBER_PATTERN.matcher(callName);
                                        if (matcher.find() && (ostCallName = matcher.group(1)) != null) {
                                            if (ostCallName.trim().equals("0")) ostCallName = "";
                                            else ostCallName = ostCallName.trim();
                                        } else ostCallName = "";
                                        String cityPart = house.substring(index).trim();
                                        index = cityPart.indexOf(",");
                                        if (index != -1) cityPart = cityPart.substring(0, index);
                                        city = TextHelper.trimSeparators(cityPart);
                                        house = TextHelper.trimSeparators(ostCallName);
                                        if (!ostCallName.isEmpty()) {
                                            index = callName.lastIndexOf(ostCallName);
                                            if (index != -1) callName = callName.substring(0, index).trim();
                                        }
                                        if (callName.endsWith(",")) callName = callName.substring(0, callName.length() - 1);
                                        street = TextHelper.trimSeparators(callName);
                                    } else {
                                        // Digit split on house. Unlike the point branch, street is
                                        // replaced only when leading text exists, house is
                                        // replaced only by the digits, and when there is no digit
                                        // at all every field keeps the value read from JSON.
                                        Matcher matcher = NUMBER_SPLIT_PATTERN.matcher(house);
                                        if (matcher.find()) {
                                            String callName = TextHelper.trimSeparators(matcher.group(1));
                                            String ostCallName = TextHelper.trimSeparators(matcher.group(2));
                                            String ostCallName2 = TextHelper.trimSeparators(matcher.group(3));

                                            if ((callName != null) && (!callName.isEmpty())) street = callName;
                                            if ((ostCallName != null) && (!ostCallName.isEmpty())) house = ostCallName;
                                            if (((city == null) || (city.isEmpty())) && ((ostCallName2 != null) && (!ostCallName2.isEmpty())))
                                                city = ostCallName2;
                                        }
                                    }
                                } catch (Throwable ex) {
                                    // A failure here is only logged. The fields keep the values
                                    // they had reached, and the entry is still added.
                                    ErrorLogger.getInstance().logException(ex);
                                }
                            }

                            // Same optional coordinate read as for point entries.
                            try {
                                double lat = addressesObj.get("lat").getAsDouble();
                                double lon = addressesObj.get("lon").getAsDouble();
                                geoPosition = new GeoPosition(lat, lon);
                            } catch (Exception e) {
                                ErrorLogger.getInstance().logException(e);
                            }
                        }
                    }
                }

                // Every entry that reaches this point becomes one suggestion tagged with the same
                // fixed geocoding source. It carries the fields as the branches left them,
                // including a null house from the digit split.
                SuggestedAddressZenreNix address =
                        new SuggestedAddressZenreNix(street, house, city, point, geoPosition,
                                addressType,
                                GeocodingFacade.GeocodingSource.TAXI_MASTER, placeID);

                updatedItems.add(address);

            }
        } catch (Exception e1) {
            ErrorLogger.getInstance().logException(e1);
        }

        return updatedItems;
    }

    /**
     * Chains requestAddressesWithFlags into parseAddresses with all three city bounds set to null.
     * A failed request gives an empty list.
     */
    public static ArrayList searchAddressesWithFlags(String query, String address, String centerLat, String centerLon, boolean isMap, boolean geopoint, boolean notValid, boolean viewId, boolean showMin, boolean autocomplete, boolean suggestSingle, boolean checkCity, boolean checkOkrug, String notFullObjId, String market) {
        return parseAddresses(requestAddressesWithFlags(query, address, centerLat, centerLon, isMap, geopoint, notValid, viewId, showMin, autocomplete, suggestSingle, checkCity, checkOkrug, null, null, null, notFullObjId, market));
    }

    /**
     * Follows the same flow as requestAddresses under different names. The flag values fill the
     * same argument positions: autocomplete takes the place of str, and notFullObjId and market
     * sit where language and contractId go. Unlike requestAddresses, none of the first four
     * arguments is fixed.
     */
    public static JsonObject requestAddressesWithFlags(String query, String address, String centerLat, String centerLon, boolean isMap, boolean geopoint, boolean notValid, boolean viewId, boolean showMin, boolean autocomplete, boolean suggestSingle, boolean checkCity, boolean checkOkrug, Double cityLat, Double cityLon, Double cityRadius, String notFullObjId, String market) {
        ObsavanApiClient obsavanApiClient = ObsavanApiClient.getInstance();
        String addr;
        String search;
        // With autocomplete set, query and address travel separately. Otherwise they are joined
        // with one space, and null is passed as the separate search text.
        if (autocomplete) {
            addr = query;
            search = address;
        }else {
            addr = query
                    + (!TextUtils.isEmpty(address) ? (" " + address) : "");
            search = address;
        }
        Response<JsonObject> response = obsavanApiClient.reverseGeocodeWithTM(notValid, viewId, showMin, autocomplete,
                addr, autocomplete ? search : null,
                centerLat,
                centerLon,
                isMap,
                geopoint,
                suggestSingle,
                checkCity,
                checkOkrug,
                cityLat,
                cityLon,
                cityRadius,
                notFullObjId,
                market);

        // As in requestAddresses, a null reply or body is logged and returned as null.
        if (response != null && response.body() != null) {
            return response.body();
        }

        ErrorLogger.getInstance().logError(GeocodingApi.class, "TAXI_MASTER", "response или response.body null");

        return null;
    }

    /**
     * Fills the city bounds from the three getters, any of which may return null, then requests
     * and parses. The result is never null.
     */
    public static ArrayList searchAddresses(String street, String fullLabel, String centerLat, String centerLon, boolean inUrbanOnly, boolean verboseErrDesc, boolean placeRequest, boolean str, boolean usePoints, boolean useAddresses, boolean useStreets, String language, String contractId) {
        return parseAddresses(requestAddresses(street, fullLabel, centerLat, centerLon, inUrbanOnly, verboseErrDesc, placeRequest, str, usePoints, useAddresses, useStreets, getCityLatitude(), getCityLongitude(), getCityRadius(), language, contractId));
    }

}
