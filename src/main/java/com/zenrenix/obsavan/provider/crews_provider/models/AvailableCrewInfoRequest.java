/*
 * Gson request body asking for crews available for an order: client and crew group, whether
 * departure is now or at a given time, duration, addresses, payment options, attribute states,
 * requirement ids and a comment. Callers fill the public fields directly before serialization.
 */
package com.zenrenix.obsavan.provider.crews_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.RequirementState;

import java.util.List;

@Keep
public class AvailableCrewInfoRequest {

    /**
     * Pattern for sourceTime: year, month, day, hour, minute and second digits with no separators.
     */
    public static final String SOURCE_TIME_FORMAT = "yyyyMMddHHmmss";

    @SerializedName("client_id")
    public int clientId;

    /**
     * Boxed, so it can stay null and be left out by a default Gson instance.
     */
    @SerializedName("crew_group")
    public Integer crewGroupId;

    @SerializedName("source_time_is_now")
    public boolean sourceTimeIsNow;

    @SerializedName("source_time")
    public String sourceTime;

    @SerializedName("duration_minutes")
    public Integer durationMinutes;

    @SerializedName("addresses")
    public List<AddressAfterCreating> addresses;

    @SerializedName("client_use_bonus")
    public boolean clientUseBonus;

    @SerializedName("client_use_bank_card")
    public boolean clientUseBankCard;

    @SerializedName("attribute_values")
    private List<RequirementState> attributeValues;

    @SerializedName("requirements")
    public List<Long>             requirements;

    @SerializedName("comment")
    public String comment;
}
