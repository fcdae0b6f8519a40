package com.zenrenix.obsavan.provider.order_provider.models.auction;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * Request body for accepting or declining a driver's offer in an order's auction. Gson writes the
 * fields under the snake_case keys given.
 */
@Keep
public class AuctionRequestParam {
    @SerializedName("order_id")
    public long orderId;
    @SerializedName("crew_id")
    public long crewId;

    public AuctionRequestParam(long orderId, long crewId) {
        this.orderId = orderId;
        this.crewId = crewId;
    }

    /** Both the order and the crew must be known. */
    public boolean isValid() {
        return orderId > 0 && crewId > 0;
    }
}
