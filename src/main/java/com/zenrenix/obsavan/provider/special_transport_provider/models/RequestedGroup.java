package com.zenrenix.obsavan.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * A crew group wanted for an order bundle, with the time span it is wanted for (ISO 8601).
 */
@Keep
public class RequestedGroup {

    @SerializedName("crew_group_id")
    private final Integer crewGroupId;

    @SerializedName("start_time_iso8601")
    private final String startTime;

    @SerializedName("finish_time_iso8601")
    private final String finishTime;

    public RequestedGroup(Integer crewGroupId, String startTime, String finishTime) {
        this.crewGroupId = crewGroupId;
        this.startTime = startTime;
        this.finishTime = finishTime;
    }
}
