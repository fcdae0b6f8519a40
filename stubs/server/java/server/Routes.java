// Part of the server stand-in (see ServerStandIn): the main API routes of one part of the app.
package server;

import com.google.gson.JsonObject;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/** Answers the main API keys that one part of the app calls, from the server's state; null for the others. */
interface Routes {
    /** {@code client} is the signed-in client's phone, or null. */
    MockResponse main(ServerStandIn server, String key, HttpUrl url, RecordedRequest request, JsonObject body, String client);
}
