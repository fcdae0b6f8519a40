package storage;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.zenrenix.obsavan.provider.auth_provider.internal.AuthCooldownHelper;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.VtmGroupInfo;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.VtmInfo;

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
                    return withStoredSelection(group);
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
        withStoredSelection(group);
        manager.storeVtmGroup(group);
        return true;
    }

    /**
     * A group as read carries no choice of this device: the VTM and the city that the user chose
     * (kept in VtmPreferences) are marked selected again, so a new start keeps them.
     */
    static VtmGroupInfo withStoredSelection(VtmGroupInfo group) {
        String vtmKey = VtmPreferences.getVtmKey();
        String cityKey = VtmPreferences.getCityKey();
        if (group.getVtmList() != null) {
            for (VtmInfo vtm : group.getVtmList()) {
                if (vtm == null) continue;
                if (vtm.getKey() != null && vtm.getKey().equals(vtmKey)) vtm.setSelected(true);
                if (vtm.getCities() == null) continue;
                for (CityInfo city : vtm.getCities()) {
                    if (city != null && String.valueOf(city.getGeoObjectId()).equals(cityKey)) city.setSelected(true);
                }
            }
        }
        return group;
    }
}
