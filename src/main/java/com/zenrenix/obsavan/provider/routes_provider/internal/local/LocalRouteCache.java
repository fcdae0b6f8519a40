/*
 * Keeps a per-taxopark disk cache of three JSON files in the application's files directory: day
 * types, route stops and routes. Each save method serializes a wrapper with the shared LocalParser
 * and overwrites its file through writeFile. Each load method reads the file back with
 * readJsonFile and hands the tree to the parser, and the read*Version methods do the same but
 * extract only the version number. A missing, unreadable or non-object file reads as null, so
 * loads return null and versions return 0. deleteCachedFiles removes all three files for one code.
 */
package com.zenrenix.obsavan.provider.routes_provider.internal.local;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.provider.routes_provider.models.wrappers.DayTypeWrapper;
import com.zenrenix.obsavan.provider.routes_provider.models.wrappers.RouteWrapper;
import com.zenrenix.obsavan.provider.routes_provider.models.wrappers.StopsWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public abstract class LocalRouteCache {

    /**
     * Shared by every static method; LocalParser holds only its Gson, so one instance serves all
     * calls.
     */
    public static final LocalParser parser = new LocalParser();

    /**
     * Files that do not exist are skipped, and the result of each delete is ignored.
     */
    public static void deleteCachedFiles(final String taxoparkCode) {

        final String dayTypesFileName = dayTypesFileName(taxoparkCode);
        File dayTypesFile = new File(ObsavanApplication.instance().getFilesDir(), dayTypesFileName);
        if (dayTypesFile.exists()) {
            dayTypesFile.delete();
        }

        final String routeStopsFileName = routeStopsFileName(taxoparkCode);
        File routeStopsFile = new File(ObsavanApplication.instance().getFilesDir(), routeStopsFileName);
        if (routeStopsFile.exists()) {
            routeStopsFile.delete();
        }

        final String routesFileName = routesFileName(taxoparkCode);
        File routeFile = new File(ObsavanApplication.instance().getFilesDir(), routesFileName);
        if (routeFile.exists()) {
            routeFile.delete();
        }
    }

    public static int readDayTypesVersion(final String taxoparkCode) {
        final String dayTypesFileName = dayTypesFileName(taxoparkCode);
        JsonObject jActualNode = readJsonFile(dayTypesFileName);

        return parser.parseVersion(jActualNode);
    }

    /**
     * Save, load, version read and delete all use this name pattern, so code "abc" gives
     * "get_work_calendar_day_types-abc.json"; routesFileName and routeStopsFileName follow the
     * same form.
     */
    public static String dayTypesFileName(final String taxoparkCode) {
        return "get_work_calendar_day_types-"+taxoparkCode+".json";
    }

    /**
     * Reads the whole file as UTF-8 and parses it. A top level that is not an object, such as "[]"
     * or "null", makes getAsJsonObject throw IllegalStateException, which is caught like I/O and
     * syntax errors and turns into null.
     */
    public static JsonObject readJsonFile(final String jsonFileName) {
        try {
            File neededFile = new File(ObsavanApplication.instance().getFilesDir(), jsonFileName);

            if (neededFile.exists()) {
                InputStream is = new FileInputStream(neededFile);
                byte[] buffer;
                try {
                    int size = is.available();
                    buffer = new byte[size];
                    is.read(buffer);
                } finally {
                    // Closing in finally releases the stream even when reading throws.
                    is.close();
                }

                String requiredJson = new String(buffer, StandardCharsets.UTF_8);
                return JsonParser.parseString(requiredJson).getAsJsonObject();
            } else {
                return null;
            }
        } catch (IOException | IllegalStateException | JsonParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns 0 both when the file is absent and when it holds version 0, so the two cases look
     * the same to callers.
     */
    public static int readRoutesVersion(final String taxoparkCode) {
        final String routesFileName = routesFileName(taxoparkCode);
        JsonObject jActualNode = readJsonFile(routesFileName);

        return parser.parseVersion(jActualNode);
    }

    public static int readRouteStopsVersion(final String taxoparkCode) {
        final String routeStopsFileName = routeStopsFileName(taxoparkCode);
        JsonObject jActualNode = readJsonFile(routeStopsFileName);

        return parser.parseVersion(jActualNode);
    }

    public static DayTypeWrapper loadDayTypes(final String taxoparkCode) {
        final String dayTypesFileName = dayTypesFileName(taxoparkCode);
        JsonObject jActualNode = readJsonFile(dayTypesFileName);

        return parser.parseDayTypeWrapper(jActualNode);

    }

    public static void saveDayTypes(final DayTypeWrapper dayTypeWrapper, final String taxoparkCode) {
        String jsonData = parser.dayTypeWrapperToJson(dayTypeWrapper);

        final String neededFileName = dayTypesFileName(taxoparkCode);
        writeFile(neededFileName, jsonData);
    }

    public static String routesFileName(final String taxoparkCode) {
        return "get_routes-"+taxoparkCode+".json";
    }

    public static void saveRoutes(final RouteWrapper routeWrapper, final String taxoparkCode) {
        String jsonData = parser.routeWrapperToJson(routeWrapper);

        final String neededFileName = routesFileName(taxoparkCode);
        writeFile(neededFileName, jsonData);
    }

    /**
     * The path is taken relative to the files directory. Opening FileOutputStream creates or
     * truncates the file, so old content is replaced. Any failure is printed and swallowed, and
     * callers get no signal that the save did not happen.
     */
    public static void writeFile(String path, String jsonData) {
        try {
            File neededFile = new File(ObsavanApplication.instance().getFilesDir(), path);
            FileOutputStream outputStream = new FileOutputStream(neededFile);
            try {
                if (!neededFile.exists()) {
                    neededFile.createNewFile();
                }
                outputStream.write(jsonData.getBytes());
            } finally {
                outputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static RouteWrapper loadRoutes(final String taxoparkCode) {
        final String routesFileName = routesFileName(taxoparkCode);
        JsonObject jActualNode = readJsonFile(routesFileName);

        return parser.parseRouteWrapper(jActualNode);
    }

    public static String routeStopsFileName(final String taxoparkCode) {
        return "get_route_stops-"+taxoparkCode+".json";
    }

    public static StopsWrapper loadRouteStops(final String taxoparkCode) {
        final String routeStopsFileName = routeStopsFileName(taxoparkCode);
        JsonObject jActualNode = readJsonFile(routeStopsFileName);

        return parser.parseStopsWrapper(jActualNode);
    }

    public static void saveRouteStops(final StopsWrapper stopsWrapper, final String taxoparkCode) {
        String jsonData = parser.stopsWrapperToJson(stopsWrapper);

        final String neededFileName = routeStopsFileName(taxoparkCode);
        writeFile(neededFileName, jsonData);
    }
}
