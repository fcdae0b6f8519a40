/*
 * Turns JSON search responses from a geocoding service into lists of SuggestedAddress.
 * parseAddresses first checks the envelope with isSuccessful, then walks result.items. For each
 * item it reads city and district from adm_div, and street, house or point name according to the
 * item type. It takes a position from geometry, from the first platform or from point, and builds
 * a SuggestedAddressAllaLin whose category comes from toAddressType. Items without a position are
 * dropped, and an exception inside one item is logged and skips only that item. If the first
 * address lacks both street and house, the result shrinks to that single address, filled in from
 * another entry.
 */
package app.geocoding2;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.provider.geocoding_provider.internal.GeocodingFacade;
import com.zenrenix.obsavan.provider.geocoding_provider.internal.GeocodingSettings;
import com.zenrenix.obsavan.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.obsavan.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.obsavan.provider.geocoding_provider.models.SuggestedAddressAllaLin;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.utils.TextHelper;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import logging.ErrorLogger;

public class GisResponseParser {

    /**
     * Group 1 is everything between the opening bracket and the last closing one, so "POINT(37.6
     * 55.7)" yields "37.6 55.7".
     */
    public static final Pattern pointPattern = Pattern.compile("POINT\\((.*)\\)");

    /**
     * Null or empty gives UNKNOWN, the three station kinds give STATION, branch gives COMPANY, and
     * every other value gives ORDINAL. Matching here is case-sensitive, while parseAddresses
     * compares types ignoring case.
     */
    public SuggestedAddressAllaLin.AllaLinAddressType toAddressType(String type)
    {
        if (type == null || type.equals("")) return SuggestedAddressAllaLin.AllaLinAddressType.UNKNOWN;

        switch (type)
        {
            case "station_platform":
            case "station_entrance":
            case "station":
                return SuggestedAddressAllaLin.AllaLinAddressType.STATION;
            case "branch":
                return SuggestedAddressAllaLin.AllaLinAddressType.COMPANY ;
            default:
                return SuggestedAddressAllaLin.AllaLinAddressType.ORDINAL;
        }
    }

    // selection вида POINT(lng lat)
    public GeoPosition parsePosition(JsonObject o) {
        // These zeros are returned when selection is absent, does not match or fails to parse, so
        // a failure yields GeoPosition(0, 0), never null.
        double lat = 0.0;
        double lng = 0.0;

        String selection = null;
        // A missing selection member makes get return null, and getAsString then throws out of
        // this method; parseAddresses catches that and skips the item.
        if (o != null && (selection = o.get("selection").getAsString()) != null && !selection.isEmpty()) {
            Matcher matcher = pointPattern.matcher(selection);
            if (matcher.find() && matcher.groupCount() > 0) {
                String point = matcher.group(1);
                if (point != null) {
                    // Longitude comes first: "37.6 55.7" gives lng 37.6 and lat 55.7. A double
                    // space splits into "37.6", "" and "55.7": lng is set, the empty lat text
                    // throws, and lat stays 0.0.
                    String[] split = point.split(" ");
                    if (split.length > 1) {
                        try {
                            lng = Double.parseDouble(split[0]);
                            lat = Double.parseDouble(split[1]);
                        } catch (NullPointerException | NumberFormatException ex) {
                            ErrorLogger.getInstance().logException(ex);
                        }
                    }
                }
            }
        }

        return new GeoPosition(lat, lng);
    }

    /**
     * All three must hold: a result object, a meta object, and meta.code equal to 200. The casts
     * throw if the response or these members are not JSON objects.
     */
    public boolean isSuccessful(JsonElement response) {
        JsonObject jsonObject = (JsonObject) response;
        JsonObject result = jsonObject.getAsJsonObject("result");
        if (result == null) {
            return false;
        }
        JsonObject meta = jsonObject.getAsJsonObject("meta");
        if (meta == null) {
            return false;
        }
        JsonElement code = meta.get("code");
        if (code == null) {
            return false;
        }
        return code.getAsInt() == HttpURLConnection.HTTP_OK;
    }


    /**
     * Returns an empty list, not null, for a null or unsuccessful response.
     */
    public ArrayList<SuggestedAddress> parseAddresses(JsonElement response) {
        ArrayList<SuggestedAddress> addresses = new ArrayList<>();
        if (response == null || !isSuccessful(response)) {
            return addresses;
        }

        JsonObject responseObject = (JsonObject) response;
        JsonObject result = responseObject.getAsJsonObject("result");
        // This changes the caller's JSON: the ads member is removed from result.
        result.remove("ads");
        JsonArray items = result.getAsJsonArray("items");
        for (JsonElement item: items           ) {
            // Each item has its own try, so a malformed item is logged and the loop moves on to
            // the next one.
            try {
                JsonObject itemObject = (JsonObject) item;
                String street = null;
                String cityFromResponse = null;
                String houseNumber = null;
                String points = null;
                String district = null;
                String stationGroup = null;
                boolean districtAddress = false;

                // Later entries overwrite earlier ones, so with two city or settlement entries the
                // last name wins. Non-breaking spaces in names become plain spaces.
                JsonArray districtsObjects = itemObject.getAsJsonArray("adm_div");
                if (districtsObjects != null) {
                    for (JsonElement district_object : districtsObjects) {
                        JsonObject do_element = (JsonObject)district_object;
                        String districtType = do_element.get("type").getAsString();
                        if(districtType.equalsIgnoreCase("city") || districtType.equalsIgnoreCase("settlement")) {
                            cityFromResponse = normalizeSpaces(do_element.get("name").getAsString());
                        }
                        if(districtType.equalsIgnoreCase("district") || districtType.equalsIgnoreCase("district_area")) {
                            district = normalizeSpaces(do_element.get("name").getAsString());
                        }
                    }
                }

                // Building and branch read the address components, street takes its name as the
                // street, and an item of subtype district sets districtAddress. Parking gets a
                // fixed label from resources, and anything else takes name, then full_name, then
                // an empty string.
                String type = itemObject.get("type").getAsString();
                if (type.equalsIgnoreCase("building") || type.equalsIgnoreCase("branch")) {//building, branch
                    JsonObject address = itemObject.getAsJsonObject("address");
                    if (address == null) {
                        continue;
                    }
                    JsonArray components = address.getAsJsonArray("components");
                    // Only the first component is read. Type street_number fills both street and
                    // house number; type number fills only the house number.
                    if (components != null && components.size() >= 1) {
                        JsonObject component = components.get(0).getAsJsonObject();
                        String componentType = component.get("type").getAsString();
                        if (componentType.equalsIgnoreCase("street_number")) {
                            street = component.get("street").getAsString();
                            houseNumber = component.get("number").getAsString();
                        } else if (componentType.equalsIgnoreCase("number")) {
                            houseNumber = component.get("number").getAsString();
                        }
                    }
                    if (type.equalsIgnoreCase("branch")) {
                        // When neither name nor full_name exists, getAsString is called on null
                        // and throws, so the item is skipped. Only the final else branch falls
                        // back to "".
                        points = itemObject.has("name") ?
                                itemObject.get("name").getAsString() :
                                itemObject.get("full_name").getAsString();
                        stationGroup = cityFromResponse;
                    }
                } else if (type.equalsIgnoreCase("street")) {
                    street = itemObject.has("name") ?
                            itemObject.get("name").getAsString() :
                            itemObject.get("full_name").getAsString();
                } else if (itemObject.has("subtype") &&
                        itemObject.get("subtype").getAsString().equalsIgnoreCase("district"))
                {
                    districtAddress = true;
                    points = itemObject.has("name") ?
                            itemObject.get("name").getAsString() :
                            itemObject.get("full_name").getAsString();
                } else if (type.equalsIgnoreCase("parking")) {
                    points = ObsavanApplication.instance().getResources().getString(R.string.gis_parking_object);
                } else {
                    points = itemObject.has("name") ?
                            itemObject.get("name").getAsString() :
                            (itemObject.has("full_name") ?
                                    itemObject.get("full_name").getAsString() : "");
                    stationGroup = cityFromResponse;
                }


                // The region name fills in only when no city or district was found and the item
                // has a point name. Example: a branch with no adm_div gets the region name as its
                // city, while a plain street keeps a null city.
                if (cityFromResponse == null && district == null  && points != null)
                {
                     cityFromResponse =  GeocodingSettings.getTwoGisRegionName();
                }

                JsonObject geo = null;
                GeoPosition geoPosition = null;

                List<String> transportList = null;


                // Geometry takes precedence. Only without it does a station or station_platform
                // use its first platform, which is also the only source of transport types, and
                // only without it does a branch use point.lat and point.lon.
                JsonElement geometry = itemObject.get("geometry");
                if (geometry != null) {
                    geo = geometry.getAsJsonObject();
                }
                else
                if (type.equalsIgnoreCase("station") || type.equalsIgnoreCase("station_platform")) {

                    JsonElement platforms = itemObject.get("platforms");
                    if (platforms != null) {
                        JsonArray platformsArray = platforms.getAsJsonArray();
                        if (platformsArray != null && platformsArray.size() >= 1) {
                            JsonObject platform = platformsArray.get(0).getAsJsonObject();
                            if (platform != null) {
                                geo = platform.get("geometry").getAsJsonObject();
                                JsonElement route_types = platform.get("route_types");
                                if (route_types != null) {
                                    JsonArray trans = route_types.getAsJsonArray();
                                    if (trans != null) {
                                        transportList = new ArrayList<>();
                                        // Each route type is trimmed and mapped through
                                        // TextHelper.getGisTransportString, and values that come
                                        // back empty are dropped.
                                        for (JsonElement str : trans) {
                                            String transportType = str.getAsString();
                                            if (!TextUtils.isEmpty(transportType)) {
                                                transportType = transportType.trim();
                                                transportType = TextHelper.getGisTransportString(transportType);
                                                if (!TextUtils.isEmpty(transportType)) {
                                                    transportList.add(transportType);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                else if (type.equalsIgnoreCase("branch")) {

                    JsonElement jsonElement = itemObject.get("point");
                    if (jsonElement != null && jsonElement instanceof JsonObject) {
                        JsonObject objP = jsonElement.getAsJsonObject();
                        if (objP != null) {
                            double lat = objP.get("lat").getAsDouble();
                            double lon = objP.get("lon").getAsDouble();
                            geoPosition = new GeoPosition(lat, lon);
                        }
                    }
                }

                if (geo != null) {
                    // parsePosition reads the selection member of this geometry object.
                    geoPosition = parsePosition(geo);
                }

                // Items that found no position source are not added to the result.
                if (geoPosition != null) {
                    // A point name wins, then a house number, then STREET. The type is fixed
                    // before the backfill below, so a building with no components becomes STREET
                    // even though it then gets a point name.
                    SuggestedAddress.AddressType addressType = points != null ? SuggestedAddress.AddressType.POINT :
                            (houseNumber != null ? SuggestedAddress.AddressType.HOUSE : SuggestedAddress.AddressType.STREET);

                    if (street == null && houseNumber == null && points == null && type.equalsIgnoreCase("building")) {
                            points = itemObject.has("name") ?
                                    itemObject.get("name").getAsString() :
                                    itemObject.get("full_name").getAsString();
                    }

                    SuggestedAddressAllaLin address = new SuggestedAddressAllaLin(street, houseNumber, cityFromResponse, points,
                            district, stationGroup, districtAddress, geoPosition,
                            addressType, GeocodingFacade.GeocodingSource.DOUBLE_GIS, toAddressType(type));
                    if (transportList != null && !transportList.isEmpty()) {
                        address.setTransport(transportList);
                    }
                    addresses.add(address);
                }
            } catch (Exception ex) {
                ErrorLogger.getInstance().logException(ex);
            }

        }

        // When the first address has an empty street and house, every later entry with both
        // overwrites them, so the last such entry wins. Example: [place, street A house 1, street
        // B house 2] becomes [place with street B, house 2]. Otherwise the list stays as it is.
        if (!ArrayUtils.isNullOrEmpty(addresses)) {
            SuggestedAddress firstAddress = addresses.get(0);
            if (firstAddress != null &&
                    TextUtils.isEmpty(firstAddress.getStreet()) &&
                    TextUtils.isEmpty(firstAddress.getHouse())) {

                for (SuggestedAddress address : addresses) {
                    if (address != null &&
                            !TextUtils.isEmpty(address.getStreet()) &&
                            !TextUtils.isEmpty(address.getHouse())) {
                        firstAddress.setStreet(address.getStreet());
                        firstAddress.setHouse(address.getHouse());
                    }
                }
                addresses = new ArrayList<>();
                addresses.add(firstAddress);
            }
        }

        return addresses;
    }

    /**
     * Replaces each U+00A0 with a plain space; a null value throws.
     */
    public final String normalizeSpaces(String value) {
        return value.replaceAll("\u00A0", " ");
    }
}
