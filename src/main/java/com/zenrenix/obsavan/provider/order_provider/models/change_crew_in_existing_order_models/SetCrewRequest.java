package com.zenrenix.obsavan.provider.order_provider.models.change_crew_in_existing_order_models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * Request body that sets the crew of an existing order. The token goes in the header, so it is
 * left out of the body.
 */
@Keep
public class SetCrewRequest {
    public transient String authToken;
    @SerializedName("order_id")
    public int orderId;
    @SerializedName("crew_id")
    public int crewId;
}
