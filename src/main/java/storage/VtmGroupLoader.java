package storage;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.zenrenix.obsavan.provider.auth_provider.internal.AuthCooldownHelper;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.VtmGroupInfo;

import java.io.IOException;

import api.client.ObsavanApiClient;
import app.vtm.selection.VtmCityManager;
import logging.ErrorLogger;
import retrofit2.Response;

/**
 * Loads the group of taxi services (VTMs) from the server (getVtmGroup), or takes the copy saved
 * by the last load.
 */
public abstract class VtmGroupLoader {

    /**
     * The group as the server answers it. Code 187 is a blocked account; any other failure is a
     * VtmGroupException.
     */
    public static VtmGroupInfo load() throws IOException {
        Response<JsonObject> response = ObsavanApiClient.getInstance().getVtmGroup();
        if (response == null || response.body() == null) {
            throw new VtmCityManager.VtmGroupException();
        }
        try {
            JsonObject body = response.body();
            int code = body.get("code").getAsInt();
            if (code == 187) {
                throw new AuthCooldownHelper.AccountBlockedException();
            }
            if (code == 0) {
                VtmGroupInfo group = new Gson().fromJson(body.get("data"), VtmGroupInfo.class);
                if (group != null) {
                    return group;
                }
            }
        } catch (JsonParseException | IllegalStateException | NullPointerException e) {
            ErrorLogger.getInstance().logError(e);
        }
        throw new VtmCityManager.VtmGroupException();
    }

    /**
     * Makes the group current: online from the server (saving it for later), offline, or when
     * the server fails, from the saved copy. True when a group is held afterwards.
     */
    public static Boolean prepare(boolean online) {
        VtmCityManager manager = VtmCityManager.getInstance();
        VtmGroupInfo group = null;
        if (online) {
            try {
                group = load();
                manager.applyVtmGroupInfo(group);
            } catch (IOException e) {
                ErrorLogger.getInstance().logError(e);
            }
        }
        if (group == null) {
            group = manager.getVirtualServicesGroup();
        }
        if (group == null) {
            return false;
        }
        manager.storeVtmGroup(group);
        return true;
    }
}
