/*
 * Carries one past bundle: its id, addresses, requirements, duration, comment, departure timezone,
 * work type, and start and finish times, through plain getters and setters. The times are kept as
 * ISO 8601 strings. DateTimeHelper parses them into Calendars each time getStartTime or getEndTime
 * is called, so the results are not cached.
 */
package com.zenrenix.obsavan.provider.special_transport_provider.models.renvino;

import androidx.annotation.Keep;

import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.obsavan.provider.requirements_provider.models.Requirement;
import com.zenrenix.obsavan.provider.special_transport_provider.models.WorkType;
import com.zenrenix.obsavan.provider.time_provider.models.ObsavanTimeZone;
import com.zenrenix.obsavan.utils.DateTimeHelper;

import java.util.Calendar;
import java.util.List;

@Keep
public class BundlesHistoryItem {

    private long id;
    private List<AddressAfterCreating> addresses;
    private String startTimeIso8601Str;
    private String finishTimeIso8601Str;
    private List<Requirement> requirements;
    private int duration;
    private String comment;
    private ObsavanTimeZone departureTimezone;
    private WorkType orderBundleType;

    public AddressAfterCreating getAddress() {
        // Treats the first address as the main one, and returns null when the list is null or
        // empty.
        return addresses != null && !addresses.isEmpty() ? addresses.get(0) : null;
    }

    public List<AddressAfterCreating> getAddresses() {
        return addresses;
    }

    public String getComment() {
        return comment;
    }

    public ObsavanTimeZone getDepartureTimezone() {
        return departureTimezone;
    }

    public int getDuration() {
        return duration;
    }

    public Calendar getEndTime() {
        // Parsed again on every call from finishTimeIso8601Str, so setFinishTimeIso8601Str changes
        // what the next call returns.
        return DateTimeHelper.parseIsoCalendar(finishTimeIso8601Str);
    }

    public String getFinishTimeIso8601Str() {
        return finishTimeIso8601Str;
    }

    public long getId() {
        return id;
    }

    public WorkType getOrderBundleType() {
        return orderBundleType;
    }

    public List<Requirement> getRequirements() {
        return requirements;
    }

    public Calendar getStartTime() {
        // Likewise parsed from startTimeIso8601Str on every call.
        return DateTimeHelper.parseIsoCalendar(startTimeIso8601Str);
    }

    public String getStartTimeIso8601Str() {
        return startTimeIso8601Str;
    }

    /**
     * Stores the list as passed, so getAddress reads its first element.
     */
    public void setAddresses(List<AddressAfterCreating> addresses) {
        this.addresses = addresses;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setDepartureTimezone(ObsavanTimeZone departureTimezone) {
        this.departureTimezone = departureTimezone;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setFinishTimeIso8601Str(String finishTimeIso8601Str) {
        this.finishTimeIso8601Str = finishTimeIso8601Str;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setOrderBundleType(WorkType orderBundleType) {
        this.orderBundleType = orderBundleType;
    }

    public void setRequirements(List<Requirement> requirements) {
        this.requirements = requirements;
    }

    public void setStartTimeIso8601Str(String startTimeIso8601Str) {
        this.startTimeIso8601Str = startTimeIso8601Str;
    }
}
