/*
 * Only carries data to be serialized. Its fields are final and have no getters, so Gson reads them
 * by reflection under their SerializedName keys.
 */
package com.zenrenix.obsavan.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.obsavan.provider.requirements_provider.models.Requirement;

import java.util.List;

/**
 * Body of getCarsForOrderBundle: which vehicles can serve a bundle of this work type, time,
 * duration and route.
 */
@Keep
public class CarsForOrderBundleRequest {

    /**
     * workTypeId goes out under the key "order_bundle_type_id".
     */
    @SerializedName("order_bundle_type_id")
    private final int workTypeId;

    /**
     * Sent under "start_time_iso8601", so the string is expected in ISO 8601 form. It is not
     * checked here.
     */
    @SerializedName("start_time_iso8601")
    private final String startTime;

    @SerializedName("duration")
    private final int duration;

    @SerializedName("addresses")
    private final List<AddressAfterCreating> addresses;

    @SerializedName("vehicles")
    private final List<RequestedGroup> vehicles;

    /**
     * Boxed, so the client id can be null, unlike the int fields, which always carry a value.
     */
    @SerializedName("client_id")
    private final Integer clientId;

    @SerializedName("requirements")
    private final List<Requirement> requirements;

    /**
     * The lists are stored as passed, not copied. A change to them before serialization changes
     * the body.
     */
    public CarsForOrderBundleRequest(int workTypeId, String startTime, int duration,
                                     List<AddressAfterCreating> addresses, List<RequestedGroup> vehicles,
                                     Integer clientId, List<Requirement> requirements) {
        this.workTypeId = workTypeId;
        this.startTime = startTime;
        this.duration = duration;
        this.addresses = addresses;
        this.vehicles = vehicles;
        this.clientId = clientId;
        this.requirements = requirements;
    }
}
