// Part of the server stand-in (see ServerStandIn): main API routes of the dispatch side of an order in progress.
package server;

import com.google.gson.JsonObject;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

final class DispatchRoutes implements Routes {
    @Override
    public MockResponse main(ServerStandIn server, String key, HttpUrl url, RecordedRequest request, JsonObject body, String client) {
        return null;
    }
}
