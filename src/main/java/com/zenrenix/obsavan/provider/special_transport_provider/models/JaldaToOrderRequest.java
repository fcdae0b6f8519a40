/*
 * Builds the request body for a timed booking from a JaldaToParams, serialized through Gson under
 * the snake_case names in the annotations. The constructor reads the start time, comment, duration
 * and addresses from the params, and the selected vtm key and client id from app-wide singletons,
 * so those must be set up before it runs. The constructor does not set crew, car, driver, crew
 * group or the validation flag; the setters fill these in afterwards.
 */
package com.zenrenix.obsavan.provider.special_transport_provider.models;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.utils.ArrayUtils;

import java.util.ArrayList;
import java.util.List;

import app.ordertime.OrderTimeManager;

import app.vtm.selection.VtmCityManager;

import clientinfo.ClientInfoManager;

public class JaldaToOrderRequest {

    /**
     * Filled from the params' whole hours, not from their durationMinutes field.
     */
    @SerializedName("duration_minutes") private int durationMinutes;
    @SerializedName("crew_group") private int crewGroup;
    @SerializedName("vtm_key") private String vtmKey;

    @SerializedName("source_time") private String sourceTime;
    @SerializedName("source_time_is_now") private boolean sourceTimeIsNow;

    /**
     * The boxed fields stay null until their setter runs, and Gson by default leaves null fields
     * out of the JSON.
     */
    @SerializedName("crew_id") private Integer crewId;
    @SerializedName("comment") private String comment;
    @SerializedName("addresses") private List<AddressAfterCreating> addresses = new ArrayList<>();
    @SerializedName("client_id") private int clientId;
    @SerializedName("need_custom_validate") private boolean needCustomValidate = true;
    @SerializedName("car_id") private Long carId;
    @SerializedName("driver_id") private Integer driverId;

    public JaldaToOrderRequest(JaldaToParams params) {
        sourceTime = formatSourceTime(params);
        sourceTimeIsNow = params.isTimeNow();

        comment = params.getComment();
        // Converts hours to minutes: 3 hours gives 180.
        durationMinutes = params.getDurationHours() * 60;

        final List<AddressBeforeCreating> tAddresses = params.getAddresses();
        if (!ArrayUtils.isNullOrEmpty(tAddresses)) {
            // Counts only non-null addresses, so the first non-null entry is the one treated as
            // first below.
            int i = 0;
            for (AddressBeforeCreating addressBeforeCreating : tAddresses) {
                if (addressBeforeCreating != null) {
                    // These setters change the objects that getAddresses returned, before each one
                    // is converted.
                    addressBeforeCreating.setPoi(null);
                    // only the first address keeps entrance, apartment and comment
                    if (i > 0) {
                        addressBeforeCreating.setEntranceNumber(null);
                        addressBeforeCreating.setApartmentNumber(null);
                        addressBeforeCreating.setComment(null);
                    }

                    // collapse repeated asterisks into one
                    if (addressBeforeCreating.getTmAddress() != null && addressBeforeCreating.getTmAddress().contains("**")) {
                        // Runs of two or more asterisks become one, so "a***b" becomes "a*b", and
                        // a lone asterisk is left alone.
                        addressBeforeCreating.setTmAddress(addressBeforeCreating.getTmAddress().replaceAll("\\*{2,}", "*"));
                    }

                    AddressAfterCreating addressAfterCreating = new AddressAfterCreating(addressBeforeCreating, true);
                    // Checked again on the converted copy, so the tmAddress that is sent holds no
                    // such run, whatever the conversion produced.
                    if (addressAfterCreating.getTmAddress() != null && addressAfterCreating.getTmAddress().contains("**")) {
                        addressAfterCreating.setTmAddress(addressAfterCreating.getTmAddress().replaceAll("\\*{2,}", "*"));
                    }

                    addresses.add(addressAfterCreating);
                    i++;
                }
            }
        }

        this.vtmKey = VtmCityManager.getInstance().getSelectedVtmKey();
        final ClientInfo info = ClientInfoManager.getInstance().getClientInfo();
        // Stays 0 when no client info is loaded.
        this.clientId = info != null ? info.getId() : 0;
    }

    /**
     * Delegates to OrderTimeManager with the params and a true flag, and the result becomes
     * source_time.
     */
    public final String formatSourceTime(JaldaToParams jaldaToParams) {
        return OrderTimeManager.getInstance().formatBundleTime(jaldaToParams, true);
    }

    public void setCarId(Long carId) {
        this.carId = carId;
    }

    public void setCrewGroup(int crewGroup) {
        this.crewGroup = crewGroup;
    }

    public void setCrewId(Integer crewId) {
        this.crewId = crewId;
    }

    public void setNeedCustomValidate(boolean needCustomValidate) {
        this.needCustomValidate = needCustomValidate;
    }

    public void setDriverId(Integer driverId) {
        this.driverId = driverId;
    }
}
