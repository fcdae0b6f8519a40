// Part of the server stand-in (see ServerStandIn): main API routes of the form's addresses: a building's entrances.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

final class StopsRoutes implements Routes {
    @Override
    public MockResponse main(ServerStandIn server, String key, HttpUrl url, RecordedRequest request, JsonObject body, String client) {
        if (!key.equals("getEntrancePointsRequest")) return null;
        // The entrances kept for the address at the point asked about (the nearest kept address within 100 m).
        Double lat = ServerStandIn.number(url.queryParameter("lat")), lon = ServerStandIn.number(url.queryParameter("lon"));
        if (lat == null || lon == null) return ServerStandIn.reply(ServerStandIn.NOT_FOUND, null);
        JsonObject building = null;
        double nearest = 100;
        for (JsonObject a : server.addresses) {
            double metres = ServerStandIn.metres(lat, lon, a.get("lat").getAsDouble(), a.get("lon").getAsDouble());
            if (metres <= nearest) {
                nearest = metres;
                building = a;
            }
        }
        JsonArray found = new JsonArray();
        for (JsonObject entrance : server.entrances) {
            if (building != null && entrance.get("place_id").equals(building.get("place_id"))) {
                JsonObject point = entrance.deepCopy();
                point.remove("place_id");
                found.add(point);
            }
        }
        JsonObject data = new JsonObject();
        data.add("entrance_points", found);
        return ServerStandIn.reply(ServerStandIn.OK, data);
    }
}
