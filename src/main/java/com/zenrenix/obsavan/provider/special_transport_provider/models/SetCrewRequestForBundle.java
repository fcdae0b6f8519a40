/*
 * Carries an order id together with crew, driver and car ids as public fields, which Gson maps to
 * the snake_case keys given on each.
 */
package com.zenrenix.obsavan.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class SetCrewRequestForBundle {
    @SerializedName("order_id")
    public long orderId;
    @SerializedName("crew_id")
    public int crewId;
    @SerializedName("driver_id")
    public int driverId;
    @SerializedName("car_id")
    public long carId;
}
