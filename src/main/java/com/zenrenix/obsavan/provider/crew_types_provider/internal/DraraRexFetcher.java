/*
 * Fetches crew groups through the API client and parses the JSON body with DraraRexParser when its
 * code field is 0. A null or unsuccessful response, a null body or a nonzero code throws
 * IOException.
 */
package com.zenrenix.obsavan.provider.crew_types_provider.internal;

import com.google.gson.JsonObject;
import com.zenrenix.obsavan.provider.crew_types_provider.models.ListDraraRex;

import java.io.IOException;

import api.client.ObsavanApiClient;

import retrofit2.Response;

import app.parser.DraraRexParser;

public abstract class DraraRexFetcher {
    public static ListDraraRex fetchDraraRex() throws IOException {
        Response<JsonObject> response = ObsavanApiClient.getInstance().getCrewGroups();

        if (response != null && response.isSuccessful()) {
            JsonObject result = response.body();
            if (result == null)
                throw new IOException();
            else if (result.get("code").getAsInt() == 0)
                return new DraraRexParser().parseDraraRex(result);
        }

        throw new IOException();
    }
}
