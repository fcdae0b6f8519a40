/*
 * Holds the vehicle-availability result for an order bundle in app form, built once from a
 * CarsForOrderBundleResponse. The constructor copies the scalar fields. When vehicles are present,
 * it turns each VehicleItem into a TransportItem paired with its CrewType, CrewInfo and parsed
 * start and finish times. The nearest available time is kept as an ISO 8601 string and parsed on
 * demand into a Calendar or a time zone. The transport list can be replaced through
 * setTransportItems and is never handed out as null.
 */
package com.zenrenix.obsavan.provider.special_transport_provider.models;

import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo;
import com.zenrenix.obsavan.provider.special_transport_provider.internal.JaldaToHelper;
import com.zenrenix.obsavan.provider.time_provider.models.ObsavanTimeZone;
import com.zenrenix.obsavan.utils.DateTimeHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import clientinfo.ClientInfoManager;

@Keep
public class CarsForOrderBundle {

    private boolean success;
    private List<TransportItem> transportItems = new ArrayList<>();
    private String nearestAvailableTime;
    private int priority;
    private int duration;
    private String startTimeFromTM;
    private boolean canUseManualSelectMode;
    private boolean incorrectData;
    private String incorrectDataMsg;

    /**
     * A null response leaves every field at its default: success false, zero priority and
     * duration, null strings and an empty transport list.
     */
    public CarsForOrderBundle(CarsForOrderBundleResponse response) {
        if (response != null) {
            success = response.isSuccess();
            nearestAvailableTime = response.getNearestAvailableTime();
            priority = response.getPriority();
            duration = response.getDuration();
            startTimeFromTM = response.getStartTimeFromTM();
            canUseManualSelectMode = response.isCanUseManualSelectMode();
            incorrectData = response.isIncorrectData();
            incorrectDataMsg = response.getIncorrectDataMsg();

            List<VehicleItem> items = response.getVehicles();
            if (items != null && items.size() > 0) {
                initCreTypes(items, false);
            }
        }
    }

    /**
     * Nothing is added when the client info is missing. A vehicle is skipped by the crew-group
     * filter only when three things hold: the client uses a non-empty filter, the vehicle's group
     * id is not in it, and filterByAvailable is true. Vehicles whose group has no CrewType are
     * also dropped. Results are appended to the existing transportItems list.
     */
    private void initCreTypes(@NonNull List<VehicleItem> items, boolean filterByAvailable) {
        List<Integer> appliedFilter = null;
        int filterSize = 0;

        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        if (clientInfo != null) {
            boolean isUseFilter = clientInfo.isUseCrewGroupsFilter();
            if (isUseFilter) {
                appliedFilter = Collections.unmodifiableList(clientInfo.getCrewGroupsFilter());
                filterSize = appliedFilter == null ? 0 : appliedFilter.size();
            }
            for (VehicleItem item : items) {
                if (item != null) {
                    int crewGroupId = item.getCrewGroupId();
                    if (filterSize != 0 && !appliedFilter.contains(crewGroupId) && filterByAvailable) {
                        continue;
                    }
                    boolean availableCrew = item.isAvailable();
                    CrewType crewType = JaldaToHelper.findCrewType(crewGroupId);
                    CrewInfo crewInfo = new CrewInfo(item);

                    Date startCrewTime = null;
                    Date finishCrewTime = null;
                    if (item.getStartTime() != null) {
                        // Start and finish arrive as ISO 8601 strings. A null string leaves the
                        // Date null, and CreateOrderBundleRequest later sends it as a null time.
                        startCrewTime = DateTimeHelper.parseIsoCalendar(item.getStartTime()).getTime();

                    }

                    if (item.getFinishTime() != null) {
                        finishCrewTime = DateTimeHelper.parseIsoCalendar(item.getFinishTime()).getTime();
                    }

                    if (crewType != null) {
                        transportItems.add(new TransportItem(crewType, crewInfo, startCrewTime, finishCrewTime, availableCrew));
                    }
                }
            }
        }
    }

    /**
     * Sets an empty string, so getNearestAvailableCalendar and getObsavanTimeZone throw
     * afterwards.
     */
    public void clearNearestAvailableTime() {
        nearestAvailableTime = "";
    }

    public int getDuration() {
        return duration;
    }

    public String getIncorrectDataMsg() {
        return incorrectDataMsg;
    }

    /**
     * Throws IllegalArgumentException when the stored time is null or empty, including after
     * clearNearestAvailableTime. Otherwise parsing is delegated to DateTimeHelper.
     */
    public Calendar getNearestAvailableCalendar() throws IllegalArgumentException {
        if (TextUtils.isEmpty(nearestAvailableTime)) {
            throw new IllegalArgumentException();
        }
        return DateTimeHelper.parseIsoCalendar(nearestAvailableTime);
    }

    public String getNearestAvailableTime() {
        return nearestAvailableTime;
    }

    public int getPriority() {
        return priority;
    }

    public String getStartTimeFromTM() {
        return startTimeFromTM;
    }

    /**
     * Reads the time zone from the same string as getNearestAvailableCalendar, behind the same
     * null-or-empty check.
     */
    public ObsavanTimeZone getObsavanTimeZone() throws IllegalArgumentException {
        if (TextUtils.isEmpty(nearestAvailableTime)) {
            throw new IllegalArgumentException();
        }
        return DateTimeHelper.parseIsoTimeZone(nearestAvailableTime);
    }

    /**
     * A null list can only come from setTransportItems(null) and is replaced here, so callers can
     * iterate without a null check.
     */
    public @NonNull List<TransportItem> getTransportItems() {
        if (transportItems == null) {
            transportItems = new ArrayList<>();
        }
        return transportItems;
    }

    public boolean isCanUseManualSelectMode() {
        return canUseManualSelectMode;
    }

    public boolean isIncorrectData() {
        return incorrectData;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setTransportItems(List<TransportItem> transportItems) {
        this.transportItems = transportItems;
    }

}
