/*
 * Runs three push API calls synchronously on the calling thread: check, unregister and register a
 * device. The constructor has the application's injector component set the service, so that
 * component must exist before the first getInstance call. Each call logs the response under
 * "PUSH_API" and returns it. On an I/O or runtime failure it logs the exception and returns null,
 * so callers must handle null as well as unsuccessful responses.
 */
package push;

import com.google.gson.JsonObject;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.api.push.PushApiService;

import java.io.IOException;

import logging.ErrorLogger;
import retrofit2.Call;
import retrofit2.Response;

public class PushRegistry {

    public static volatile PushRegistry instance;

    public static PushRegistry getInstance() {
        if (instance == null) {
            synchronized (PushRegistry.class) {
                if (instance == null)
                    instance = new PushRegistry();
            }
        }
        return instance;
    }

    public PushApiService pushApiService;

    public PushRegistry(){
        inject();
    }

    public final void inject() {
        // If the component does not set pushApiService, the later calls fail on a null service
        // with an exception that is not caught.
        ObsavanApplication.getInstance().injector.component.injectPushRegistry(this);
    }

    public Response checkDevice(String id) {

        Call<JsonObject> callPush = pushApiService.checkDevice(id);
        Response<JsonObject> response;

        try {
            // execute blocks until the server replies, so these methods belong off the Android
            // main thread.
            response = callPush.execute();
            // A RuntimeException thrown by logResponse is also caught below, so it turns a
            // received response into null.
            ErrorLogger.getInstance().logResponse(response, "PUSH_API");
        } catch (IOException | RuntimeException ex){
            ErrorLogger.getInstance().logError(ex);
            return null;
        }

        return response;
    }

    public Response unregisterDevice(String id) {

        Call<JsonObject> callPush = pushApiService.unregisterDevice(id);
        Response<JsonObject> response;

        try {
            response = callPush.execute();
            ErrorLogger.getInstance().logResponse(response, "PUSH_API");
        } catch (IOException | RuntimeException ex) {
            ErrorLogger.getInstance().logError(ex);
            return null;
        }

        return response;
    }

    public Response registerDevice(JsonObject data) {

        Call<JsonObject> callPush = pushApiService.registerDevice(data);
        Response<JsonObject> response;

        try {
            response = callPush.execute();
            ErrorLogger.getInstance().logResponse(response, "PUSH_API");
        } catch (IOException | RuntimeException ex) {
            ErrorLogger.getInstance().logError(ex);
            return null;
        }

        return response;
    }
}
