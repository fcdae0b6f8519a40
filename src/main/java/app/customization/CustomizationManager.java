/*
 * Keeps one shared customization, held in a CustomizationHolder, and reads typed values from it.
 * Each typed getter returns a fixed default when nothing is loaded: false, 0, a new empty list or
 * object, or null for strings. loadCustomization fills the holder. If the API client's flag is
 * set, it re-marks the cached copy as CACHE_CHECKED. Otherwise it fetches through
 * CustomizationLoader and marks the result NETWORK_VALID. In both paths the value is saved through
 * the holder's static save and then set in memory. Subscribers follow changes through the holder's
 * processor exposed as updates.
 */
package app.customization;

import com.google.gson.JsonObject;
import com.zenrenix.obsavan.provider.cached_parameters_repository.model.CacheableData;
import com.zenrenix.obsavan.provider.customization_provider.models.Customization;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.VtmInfo;

import api.client.ObsavanApiClient;
import app.customization2.CustomizationHolder;
import app.customization2.CustomizationLoader;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;
import logging.ErrorLogger;

import java.util.ArrayList;
import io.reactivex.rxjava3.processors.BehaviorProcessor;

public class CustomizationManager {

    /**
     * Assigned only by getInstance, and read outside the lock on its fast path.
     */
    public static CustomizationManager instance;

    /**
     * Double-checked creation. The outer check skips the lock once an instance exists, and the
     * inner check stops two racing threads from both constructing one.
     */
    public static CustomizationManager getInstance() {
        if (CustomizationManager.instance == null) {
            synchronized (CustomizationManager.class) {
                if (CustomizationManager.instance == null) {
                    CustomizationManager.instance = new CustomizationManager();
                }
            }
        }
        return CustomizationManager.instance;
    }

    public final CustomizationHolder cache;
    public final BehaviorProcessor updates;

    public CustomizationManager() {
        cache = new CustomizationHolder();
        // Taken once from the holder, so subscribers receive whatever the holder emits on later
        // setCustomization calls.
        updates = cache.getSubject();
    }

    /**
     * Outdated when nothing is cached or the timestamps differ; for example, 100 against 101 is
     * outdated. When customization is null the check short-circuits, so info is not read.
     */
    public static boolean isOutdated(Customization customization, VtmInfo info) {
        return customization == null || customization.getTimestamp() != info.getOptionsTimestamp();
    }

    public  void clear() {
        cache.clearCustomization();
    }


    /**
     * Same pattern as every typed getter here: with no customization loaded return the default,
     * otherwise delegate the key lookup to the customization.
     */
    public boolean getBoolean(String key) {
        if (cache.getCustomization() == null) {
            return false;
        }
        return cache.getCustomization().getBooleanCustomization(key);
    }


    public Customization getCustomization() {
        return cache.getCustomization();
    }

    public BehaviorProcessor getUpdates() {
        return updates;
    }

    public double getDouble(String key) {
        if (cache.getCustomization() == null) {
            return 0;
        }
        return cache.getCustomization().getDoubleCustomization(key);
    }

    public int getInt(String key) {
        if (cache.getCustomization() == null) {
            return 0;
        }
        return cache.getCustomization().getIntegerCustomization(key);
    }

    public long getLong(String key) {
        if (cache.getCustomization() == null) {
            return 0L;
        }
        return cache.getCustomization().getLongCustomization(key);
    }


    public ArrayList getObjectArray(String key) {
        if (cache.getCustomization() == null) {
            // A fresh list per call, so a caller that mutates the default affects nothing shared.
            return new ArrayList<JsonObject>();
        }
        return cache.getCustomization().getObjectArrayCustomization(key);
    }


    public JsonObject getObject(String key) {
        if (cache.getCustomization() == null) {
            return new JsonObject();
        }
        return cache.getCustomization().getObjectCustomization(key);
    }

    public ArrayList getStringArray(String key) {
        if (cache.getCustomization() == null) {
            return new ArrayList<String>();
        }
        return cache.getCustomization().getStringArrayCustomization(key);
    }

    public String getString(String key) {
        if (cache.getCustomization() == null) {
            // Unlike the other getters, the default here is null rather than an empty value.
            return null;
        }
        return cache.getCustomization().getStringCustomization(key);
    }


    public Completable loadCustomization() {
        ErrorLogger.getInstance().log(
                CustomizationManager.class,
                "LOADING", "I started"
        );
        // With the flag set no network load happens; the returned Completable finishes at once,
        // and only a cached copy is re-marked.
        if (ObsavanApiClient.getInstance().isFlagSet()) {
            final var customization = cache.getCustomization(); // keep the cached customization, marked as checked

            if (customization != null) {
                customization.setCacheType(CacheableData.CacheDataType.CACHE_CHECKED);
                // Persisted before it is set in memory, matching the order in markNetworkValid.
                CustomizationHolder.saveCustomization(customization);
                cache.setCustomization(customization);
            }

            return Completable.complete();
        }

        // Lazy until subscribed. If the loader returns null the Maybe completes empty and map is
        // skipped, so nothing is saved. A thrown exception surfaces as the Completable's error.
        return Maybe.fromCallable(CustomizationLoader::loadCustomization)
                .map(this::markNetworkValid)
                .ignoreElement();
    }


    /**
     * Used as the map step. It marks, persists and caches the customization, then returns the same
     * object.
     */
    public final Customization markNetworkValid(Customization customization) {
        customization.setCacheType(CacheableData.CacheDataType.NETWORK_VALID);

        CustomizationHolder.saveCustomization(customization);
        cache.setCustomization(customization);

        return customization;
    }

    /**
     * Needs a loaded customization, since it calls the setter on getCustomization's result. Unlike
     * markNetworkValid, it updates only the in-memory holder and does not persist.
     */
    public void setCacheType(CacheableData.CacheDataType type) {
        Customization customization = getCustomization();
        customization.setCacheType(type);
        cache.setCustomization(customization);
    }

}
