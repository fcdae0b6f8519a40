package com.zenrenix.obsavan.provider.order_provider.models.change_crew_in_existing_order_models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * Answer to the set-crew request. Code 0 means the crew was assigned.
 */
@Keep
public class SetCrewResponse {
    @SerializedName("code")
    public int code = -1;
    @SerializedName("descr")
    public String descr;

    public boolean isCrewSuccessfullyAssignedToOrder() {
        return code == 0;
    }
}
