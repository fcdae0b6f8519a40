/*
 * Turns one JSON object from the bundle history into a BundlesHistoryItem for Gson. deserialize
 * reads each field by key and resolves the numeric work type id against the work types cached in
 * JaldaToRepository through findWorkType. Address and requirement parsing is handed to the static
 * parsers of OrderBundleDeserializer and WorkTypeDeserializer. A failure while reading the fields
 * is logged and yields null instead of a partly filled item.
 */
package com.zenrenix.obsavan.provider.special_transport_provider.internal;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.zenrenix.obsavan.provider.special_transport_provider.models.WorkType;
import com.zenrenix.obsavan.provider.special_transport_provider.models.renvino.BundlesHistoryItem;

import jaldato.JaldaToRepository;
import logging.ErrorLogger;

import java.lang.reflect.Type;
import java.util.List;

public class BundlesHistoryItemDeserializer implements JsonDeserializer<BundlesHistoryItem> {

    // -------- helpers --------
    public final WorkType findWorkType(int workTypeId) {
        List<WorkType> allWorkTypes = JaldaToRepository.getInstance().getWorkTypesList();
        if (allWorkTypes == null || allWorkTypes.isEmpty()) return null;
        for (WorkType wt : allWorkTypes) {
            if (wt != null && wt.getId() == workTypeId) {
                return wt;
            }
        }
        return null;
    }

    @Override
    public BundlesHistoryItem deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        BundlesHistoryItem item = new BundlesHistoryItem();
        JsonObject jsonObject = json.getAsJsonObject();
        if (jsonObject != null) {
            try {
                // Every field read here is required. Any missing or null one makes the whole item
                // null.
                item.setId(jsonObject.get("id").getAsLong());
                item.setOrderBundleType(findWorkType(jsonObject.get("order_bundle_type_id").getAsInt()));
                item.setStartTimeIso8601Str(jsonObject.get("start_time_iso8601").getAsString());
                item.setFinishTimeIso8601Str(jsonObject.get("finish_time_iso8601").getAsString());
                item.setDuration(jsonObject.get("duration").getAsInt());
                item.setComment(jsonObject.get("comment").getAsString());
                // parseAddresses keeps only the first address point and logs its own errors,
                // returning an empty list in that case rather than making the item null.
                item.setAddresses(OrderBundleDeserializer.parseAddresses(jsonObject.get("addresses")));
                item.setRequirements(WorkTypeDeserializer.parseRequirements(jsonObject.get("requirements")));
            } catch (JsonParseException | NullPointerException | UnsupportedOperationException e) {
                ErrorLogger.getInstance().logException(e);
                return null;
            }
        }

        return item;
    }
}
