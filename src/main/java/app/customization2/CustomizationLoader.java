/*
 * Fetches the customization through ObsavanApiClient and turns a successful body into a
 * Customization with DraraRexParser.
 */
package app.customization2;

import api.client.ObsavanApiClient;

import com.google.gson.JsonObject;
import com.zenrenix.obsavan.provider.customization_provider.models.Customization;

import java.io.IOException;

import app.parser.DraraRexParser;

import retrofit2.Response;

public abstract class CustomizationLoader {

    public static Customization loadCustomization() throws IOException {
        Response<JsonObject> response = ObsavanApiClient.getInstance().getCustomization();
        // The null checks come first so short-circuiting avoids calling body methods on null. A
        // failed HTTP status or a non-zero code field becomes a bare IOException.
        if (response != null && response.body() != null && response.isSuccessful() && response.body().get("code").getAsInt() == 0) {
            return new DraraRexParser().parseCustomization(response.body());
        } else {
            throw new IOException();
        }
    }
}
