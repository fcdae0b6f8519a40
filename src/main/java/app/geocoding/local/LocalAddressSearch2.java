/*
 * Searches the local address database for a parsed address and turns the matching rows into
 * suggestion objects. findLocalAddresses builds three queries from AddressWhereClauses: houses
 * with street and city, points of interest with city, and streets with city. It runs each query,
 * parses it with the matching parse method, closes the cursor and logs the count, then returns
 * houses, points and streets in one list. findHouses is a separate parameterized lookup for houses
 * on a given street. Each parse method walks its cursor from the current position to the end and
 * creates one SuggestedAddressLocalDB per row, tagged with an address type and the LOCAL source.
 */
package app.geocoding.local;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import app.geocoding.GeocodingManager;

import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.provider.geocoding_provider.internal.GeocodingFacade;
import com.zenrenix.obsavan.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.obsavan.provider.geocoding_provider.models.HeuristicAddress;
import com.zenrenix.obsavan.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.obsavan.provider.geocoding_provider.models.SuggestedAddressLocalDB;

import java.util.ArrayList;
import java.util.Locale;

import logging.ErrorLogger;

public abstract class LocalAddressSearch2 {
    /**
     * Returns a raw ArrayList of SuggestedAddressLocalDB objects. A query whose cursor is null
     * contributes no rows and writes no log line.
     */
    static public ArrayList findLocalAddresses(HeuristicAddress heuristicAddress){
        ArrayList resultList = new ArrayList();
        Context context = ObsavanApplication.instance();
        AddressDatabaseHelper databaseHelper = AddressDatabaseHelper.getInstance(context);

        // The column aliases here must match the names parseHouses reads. No bind arguments are
        // passed because the values are already embedded in the WHERE text.
        String housesQuery = "SELECT h.name AS house_name, s.name AS street_name, c.name AS city_name, h.latitude AS latitude, h.longitude AS longitude "
                + "FROM houses h "
                + "INNER JOIN streets s ON h.street_id=s.id "
                + "INNER JOIN cities c ON s.city_id=c.id " + AddressWhereClauses.buildHouseWhereClause(heuristicAddress);

        Cursor housesCursor = databaseHelper.runQuery(housesQuery, null);

        AddressDatabaseHelper poiDatabaseHelper = AddressDatabaseHelper.getInstance(context);

        String poiQuery = "SELECT p.name AS poi_name, c.name AS city_name, p.latitude AS latitude, p.longitude AS longitude "
                + "FROM poi p "
                + "INNER JOIN cities c ON p.city_id=c.id " + AddressWhereClauses.buildPoiWhereClause(heuristicAddress);
        Cursor poiCursor = poiDatabaseHelper.runQuery(poiQuery, null);

        AddressDatabaseHelper streetsDatabaseHelper = AddressDatabaseHelper.getInstance(context);

        String streetsQuery = "SELECT s.name AS street_name, c.name AS city_name "
                + "FROM streets s "
                + "INNER JOIN cities c ON s.city_id=c.id " + AddressWhereClauses.buildStreetWhereClause(heuristicAddress);
        Cursor streetsCursor = streetsDatabaseHelper.runQuery(streetsQuery, null);

        // A null list means that query returned no cursor, which is distinct from an empty list
        // meaning the query found no rows.
        ArrayList houseList = null;
        ArrayList poiList = null;
        ArrayList streetList = null;

        if (housesCursor != null) {
            // Each cursor is registered with GeocodingManager only while it is parsed and closed,
            // then unregistered; the same pattern repeats for the point and street cursors.
            GeocodingManager.getInstance().addMainCursor(housesCursor);
            houseList = parseHouses(housesCursor);
            if (!housesCursor.isClosed())
                housesCursor.close();
            GeocodingManager.getInstance().removeMainCursor(housesCursor);
        }

        if (poiCursor != null) {
            GeocodingManager.getInstance().addMainCursor(poiCursor);
            poiList = parsePoints(poiCursor);
            if (!poiCursor.isClosed())
                poiCursor.close();
            GeocodingManager.getInstance().removeMainCursor(poiCursor);
        }

        if (streetsCursor != null) {
            GeocodingManager.getInstance().addMainCursor(streetsCursor);
            streetList = parseStreets(streetsCursor);
            if (!streetsCursor.isClosed())
                streetsCursor.close();
            GeocodingManager.getInstance().removeMainCursor(streetsCursor);
        }

        // Each log line records the house, street and city of the request and the number of rows
        // found for one kind of result.
        if (houseList != null) {
            ErrorLogger.getInstance().log(LocalAddressSearch2.class, "LOCAL_DB", String.format(Locale.US, "по запросу [house=%1$s, street=%2$s, city=%3$s] найдено %4$d домов", heuristicAddress.getHouse(), heuristicAddress.getStreet(), heuristicAddress.getCity(), houseList.size()));
        }
        if (poiList != null) {
            ErrorLogger.getInstance().log(LocalAddressSearch2.class, "LOCAL_DB", String.format(Locale.US, "по запросу [house=%1$s, street=%2$s, city=%3$s] найдено %4$d точек", heuristicAddress.getHouse(), heuristicAddress.getStreet(), heuristicAddress.getCity(), poiList.size()));
        }
        if (streetList != null) {
            ErrorLogger.getInstance().log(LocalAddressSearch2.class, "LOCAL_DB", String.format(Locale.US, "по запросу [house=%1$s, street=%2$s, city=%3$s] найдено %4$d улиц", heuristicAddress.getHouse(), heuristicAddress.getStreet(), heuristicAddress.getCity(), streetList.size()));
        }

        // The order of these addAll calls fixes the order of the result: all houses, then points,
        // then streets.
        if ( (houseList != null) && (!houseList.isEmpty()))
        {
            resultList.addAll(houseList);
        }

        if ( (poiList != null) && (!poiList.isEmpty()))
        {
            resultList.addAll(poiList);
        }

        if ( (streetList != null) && (!streetList.isEmpty()))
        {
            resultList.addAll(streetList);
        }

        return resultList;
    }

    /**
     * Streets carry no coordinates, so the position argument is null. The street name goes in the
     * first text slot, the city in the third, and the second and fourth slots are empty.
     */
    public static ArrayList parseStreets(Cursor streetsCursor) {

        ArrayList resultStreetList = new ArrayList();

        while(streetsCursor.moveToNext())
        {
            // Column indices are looked up again on every row, using the aliases street_name and
            // city_name from the streets query.
            int nameStreetIndex = streetsCursor.getColumnIndex("street_name");
            int nameCityIndex = streetsCursor.getColumnIndex("city_name");
            String name = streetsCursor.getString(nameStreetIndex);
            String city = streetsCursor.getString(nameCityIndex);

            SuggestedAddressLocalDB addressLocalDB;

            addressLocalDB = new  SuggestedAddressLocalDB( name, "", city, "", null, SuggestedAddress.AddressType.STREET, GeocodingFacade.GeocodingSource.LOCAL);
            resultStreetList.add(addressLocalDB);
        }

        return resultStreetList;
    }

    /**
     * Points put their name in the fourth text slot and leave the first two empty. Their
     * coordinates are read directly as doubles.
     */
    public static ArrayList parsePoints(Cursor poiCursor) {

        ArrayList resultPoiList = new ArrayList();

        while(poiCursor.moveToNext())
        {
            int nameStreetIndex = poiCursor.getColumnIndex("poi_name");
            int nameCityIndex = poiCursor.getColumnIndex("city_name");
            int latitudeIndex = poiCursor.getColumnIndex("latitude");
            int longitudeIndex = poiCursor.getColumnIndex("longitude");
            String name = poiCursor.getString(nameStreetIndex);
            String city = poiCursor.getString(nameCityIndex);
            double latitude = poiCursor.getDouble(latitudeIndex);
            double longitude = poiCursor.getDouble(longitudeIndex);

            SuggestedAddressLocalDB addressLocalDB;
            GeoPosition geoPosition = new GeoPosition(latitude, longitude);
            addressLocalDB = new  SuggestedAddressLocalDB( "", "", city, name, geoPosition, SuggestedAddress.AddressType.POINT, GeocodingFacade.GeocodingSource.LOCAL);
            resultPoiList.add(addressLocalDB);
        }

        return resultPoiList;
    }

    /**
     * Houses pass the street name first and the house name second, with the city third and an
     * empty fourth slot.
     */
    public static ArrayList parseHouses(Cursor housesCursor) {

        ArrayList resultHouseList = new ArrayList();

        while(housesCursor.moveToNext())
        {
            int nameHouseIndex = housesCursor.getColumnIndex("house_name");
            int nameStreetIndex = housesCursor.getColumnIndex("street_name");
            int nameCityIndex = housesCursor.getColumnIndex("city_name");
            int latitudeIndex = housesCursor.getColumnIndex("latitude");
            int longitudeIndex = housesCursor.getColumnIndex("longitude");

            String name = housesCursor.getString(nameHouseIndex);
            String street = housesCursor.getString(nameStreetIndex);
            String city = housesCursor.getString(nameCityIndex);
            // Coordinates are read as text and then parsed, so a non-numeric value makes
            // Double.parseDouble throw and ends the whole parse with no list returned.
            String latitude = housesCursor.getString(latitudeIndex);
            String longitude = housesCursor.getString(longitudeIndex);
            double latitudeDouble = Double.parseDouble(latitude);
            double longitudeDouble = Double.parseDouble(longitude);

            SuggestedAddressLocalDB addressLocalDB;
            GeoPosition geoPosition = new GeoPosition(latitudeDouble, longitudeDouble);
            addressLocalDB = new  SuggestedAddressLocalDB(street, name, city, "", geoPosition, SuggestedAddress.AddressType.HOUSE, GeocodingFacade.GeocodingSource.LOCAL);
            resultHouseList.add(addressLocalDB);
        }

        return resultHouseList;
    }

    /**
     * Unlike findLocalAddresses, this method passes the values as bind arguments. City and house
     * are LIKE patterns, while the street must equal s.name exactly. For example, city
     * "Springfield", street "Main St" and house "4" find houses named 4, 4A or 40 on that street.
     */
    static public ArrayList findHouses(String city, String street, String house){

        Context context = ObsavanApplication.instance();
        AddressDatabaseHelper databaseHelper = AddressDatabaseHelper.getInstance(context);

        String query = "SELECT h.name AS house_name, s.name AS street_name, c.name AS city_name, h.latitude AS latitude, h.longitude AS longitude "
                + "FROM houses h "
                + "INNER JOIN streets s ON h.street_id=s.id "
                + "INNER JOIN cities c ON s.city_id=c.id "
                + "WHERE c.name LIKE ? AND s.name=? AND h.name LIKE ?";

        // A null city or house becomes "%", which matches any value. A given house gets a trailing
        // % so that it matches as a prefix.
        Cursor cursor = databaseHelper.runQuery(query, new String[]{
                city == null ? "%" : city,
                street == null ? "%" : street,
                house == null ? "%" : house + "%"
        });

        // A null cursor yields an empty list rather than null, so callers can iterate the result
        // directly.
        if (cursor == null)
            return new ArrayList();

        ArrayList resultList;
        // Unlike findLocalAddresses, this cursor is not registered with GeocodingManager while it
        // is parsed.
        resultList = parseHouses(cursor);
        if (!cursor.isClosed())
            cursor.close();

        // Null or empty inputs are logged as empty strings.
        ErrorLogger.getInstance().log(LocalAddressSearch2.class, "LOCAL_DB", String.format(Locale.US, "по запросу [house=%1$s, street=%2$s, city=%3$s] найдено %4$d домов", TextUtils.isEmpty(house) ? "" : house, TextUtils.isEmpty(street) ? "" : street, TextUtils.isEmpty(city) ? "" : city, resultList.size()));


        return resultList;
    }
}
