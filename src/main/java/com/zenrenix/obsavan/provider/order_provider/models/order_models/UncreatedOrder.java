/*
 * Holds a client-side order that is still being composed and has not been sent. The addresses list
 * is ordered: slot 0 is the departure, the last slot is the destination once there are at least
 * two entries, and any slots in between are stops. Most address mutators first drop the cached
 * route from the preliminary info, then emit Boolean.TRUE on addressesChangeSubject so listeners
 * can recalculate. The three-argument setPreliminaryInfo pushes route and info to the given
 * emitters only when they differ from what is stored. The crew group, client id, the departure-now
 * flag and the track are read from singletons at call time rather than stored here.
 */
package com.zenrenix.obsavan.provider.order_provider.models.order_models;

import app.order.OrderFacade;

import android.location.Location;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import relay.ContentChangeRelay;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo;
import com.zenrenix.obsavan.provider.geocoding_provider.models.EntrancePoint;
import com.zenrenix.obsavan.provider.order_provider.internal.OrderUtils;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressIndex;
import com.zenrenix.obsavan.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.obsavan.provider.time_provider.models.ObsavanTimeZone;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

import app.drararex.DraraRexManager;

import app.ordertime.OrderTimeManager;

import clientinfo.ClientInfoManager;

import emitter.ValueEmitter;

import geo.markers.GeoCircle;

import settings.AppSettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Class represent order which is not sent to server.
 */

@Keep
public class UncreatedOrder implements Order {

    /**
     * getState returns this value; the constructor assigns it and nothing in this class changes it
     * afterwards.
     */
    public static final String ORDER_STATE_NEW = "new";
    /**
     * Destination indices are offset by this value plus one, so destination 0 is list slot 1.
     */
    public static final int DEPARTURE_ADDRESS_INDEX = 0;
    public static final int FIRST_ARRIVAL_ADDRESS_INDEX = DEPARTURE_ADDRESS_INDEX;


    // true if the order is taken as soon as possible, false if the user set a departure time
    private boolean departureTimeNow = true;
    private String state;
    private UUID currentGuid;
    /**
     * Stays null until getPreOrderTemplates loads it from OrderUtils on its first read.
     */
    private List<PreOrderTemplate> preOrderTemplates;
    /**
     * Entries may be null, because setDepartureAddress accepts null and
     * removeDestinationAddressAtIndex can write null into slot 0.
     */
    private List<AddressBeforeCreating> addresses;
    private List<AddressBeforeCreating> clientAddresses;
    /**
     * setDepartureAddress sets this to true when a departure with coordinates is first placed or
     * is moved more than 20 metres; only setAddressChanged clears it.
     */
    private boolean addressChanged;
    private AddressIndex addressIndexToCorrect;

    @Nullable
    private CrewInfo selectedCrew;
    @Nullable
    private String flightNumber;


    /**
     * Created once in the constructor and never replaced, so subscriptions taken from
     * getAddressesChangeSubject stay valid.
     */
    private ContentChangeRelay addressesChangeSubject;

    private boolean useAutoSearch;
    private boolean crewUnavailableError;


    private String comment;

    private String phoneToDial;

    private String passengerName;

    private List<EntrancePoint> entrancePoints;

    /**
     * Defaults to the construction instant; setDepartureTime normalizes values through
     * OrderTimeManager.
     */
    private Date departureTime;
    private ObsavanTimeZone departureTimezone;

    private boolean needCustomValidate = true;

    private GeoCircle geoCircle;

    private OrderPreliminaryInfo preliminaryInfo;
    /**
     * Receives the old preliminaryInfo on every three-argument setPreliminaryInfo call except the
     * first-time path, which returns early.
     */
    private OrderPreliminaryInfo previousPreliminaryInfo;
    private boolean preCostRequested;

    /**
     * Plain assignment: nothing is emitted and previousPreliminaryInfo is not touched, unlike the
     * three-argument overload.
     */
    public void setPreliminaryInfo(OrderPreliminaryInfo preliminaryInfo) {
        this.preliminaryInfo = preliminaryInfo;
    }

    /**
     * Appends after the current last entry, so the old destination becomes a stop; on an empty
     * list the address lands in the departure slot.
     */
    public void addDestinationAddress(AddressBeforeCreating address) {
        clearTrackInfo();
        addresses.add(address);
        addressesChangeSubject.emit(Boolean.TRUE);
    }

    public void setPreliminaryInfo(OrderPreliminaryInfo newInfo,
                                   ValueEmitter preliminaryInfoSubject,
                                   ValueEmitter trackPositionSubject) {

        // The route is chosen per crew type, so changes are compared only for the current one.
        CrewType crewType = DraraRexManager.getInstance().getCurrentCrewType();
        // On the first info the route is published as an empty array instead of null, so
        // subscribers always get a non-null value; the method returns before
        // previousPreliminaryInfo is recorded.
        if (preliminaryInfo == null && newInfo != null) {
            preliminaryInfo = newInfo;
            MapGeoPosition[] track = newInfo.getRouteByCrewGroup(crewType);
            trackPositionSubject.emit(track == null ? new MapGeoPosition[]{} : track);
            preliminaryInfoSubject.emit(newInfo);
            return;
        } else if (newInfo != null && !Arrays.equals(preliminaryInfo.getRouteByCrewGroup(crewType), newInfo.getRouteByCrewGroup(crewType))) {
            MapGeoPosition[] track = newInfo.getRouteByCrewGroup(crewType);
            trackPositionSubject.emit(track == null ? new MapGeoPosition[]{} : track);
        }
        //Need send change prelim info
        if (preliminaryInfo != null && newInfo != null && !preliminaryInfo.equals(newInfo)) {
            preliminaryInfoSubject.emit(newInfo);
        }
        previousPreliminaryInfo = preliminaryInfo;
        preliminaryInfo = newInfo;
    }

    /**
     * Starts with no addresses, state "new" and departure time now; comment, timezone and
     * preliminary info remain null.
     */
    public UncreatedOrder() {
        departureTime = new Date();
        addressChanged = false;
        phoneToDial = null;
        currentGuid = null;
        preOrderTemplates = null;
        addresses = new ArrayList<>();
        entrancePoints = new ArrayList<>();
        addressesChangeSubject = ContentChangeRelay.create();

        state = ORDER_STATE_NEW;
    }


    /**
     * Empties the list in place without clearing the track or emitting a change, and creates a new
     * list if it is null.
     */
    public void clearAllAddresses() {
        if (addresses != null) {
            addresses.clear();
        } else {
            addresses = new ArrayList<>();
        }
    }

    /**
     * Clears the route on the current info object itself and emits nothing, so a track shown
     * elsewhere updates only after the next emission.
     */
    public void clearTrackInfo() {
        if (preliminaryInfo != null) {
            preliminaryInfo.clearRoute();
        }
    }

    /**
     * Method check is there any destination address in order.
     *
     * @return True, if there are several destinations or the destination address has a title.
     */
    private boolean isThereAnyDestinationAddress() {
        // Two or more destinations count even with empty titles; when recommended crew is disabled
        // the count is 0, so only the title check below can succeed.
        if (getDestinationAddressesCount() >= 2) {
            return true;
        }

        if (getDestinationAddress() != null && !TextUtils.isEmpty(getDestinationAddress().getTitle())) {
            return true;
        }

        return false;
    }

    /**
     * @param index Index at which must be address according to {@link #getDestinationAddressesCount()}.
     *              First destination address index is 0.
     * @return Return the destination address at index position.
     */
    public AddressBeforeCreating getDestinationAddressAtIndex(int index) {
        // Example: index 0 maps to slot 1 and index 2 to slot 3; null is returned for a
        // departure-only list or an index past the end.
        int addressIndex = index + DEPARTURE_ADDRESS_INDEX + 1;
        if (addresses.size() > 1 && addressIndex < addresses.size()) {
            return addresses.get(addressIndex);
        } else {
            return null;
        }
    }

    public GeoCircle getGeoCircle() {
        return geoCircle;
    }

    public void setGeoCircle(GeoCircle geoCircle) {
        this.geoCircle = geoCircle;
    }

    @Override
    public Type getType() {
        return Type.UNCREATED;
    }


    /**
     * Keeps only the departure slot by replacing the list with subList(0, 1); the change is
     * emitted even when nothing was removed.
     */
    public void removeAllDestinationAddress() {
        clearTrackInfo();
        if (addresses != null && addresses.size() > 1) {
            //Delete arrival
            addresses = addresses.subList(0, 1);
        }

        addressesChangeSubject.emit(Boolean.TRUE);
    }

    /**
     * Method removes the destination address at the index position in address list.
     *
     * @param index Index at which must be address according to {@link #getDestinationAddressesCount()}.
     *              First destination address index is 0.
     */
    public void removeDestinationAddressAtIndex(int index) {
        clearTrackInfo();
        int addressIndex = index + DEPARTURE_ADDRESS_INDEX + 1;
        // This branch is taken only for index -1 on a one-entry list: the departure slot is set to
        // null and the method returns without emitting.
        if (addressIndex == DEPARTURE_ADDRESS_INDEX && addressIndex == addresses.size() - 1) {
            addresses.set(addressIndex, null);
            return;
        } else if (addressIndex < addresses.size()) {
            addresses.remove(addressIndex);
        }

        addressesChangeSubject.emit(Boolean.TRUE);
    }

    @Override
    public int getCrewGroupId() {
        // Taken from the current crew type on each call, so switching crew type changes this
        // without touching the order.
        return DraraRexManager.getInstance().getCurrentCrewTypeId();
    }

    /**
     * An uncreated order has no server id or crew, so these overrides return fixed null, 0 and
     * false values.
     */
    @Override
    public CrewInfo getAssignedCrew() {
        return null;
    }

    @Override
    public long getOrderId() {
        return 0;
    }

    @Override
    public boolean isCrewAssigned() {
        return false;
    }

    @Override
    public String getState() {
        return state;
    }

    @Override
    public String getStateDesc() {
        // Always the same resource string, whatever the state field holds.
        return ObsavanApplication.instance().getString(R.string.order_state_null_desc);
    }

    @Override
    public int getClientId() {
        // Falls back to 0 when no current client is known.
        if (ClientInfoManager.getInstance().getCurrentClient() != null) {
            return ClientInfoManager.getInstance().getCurrentClient().getId();
        }

        return 0;
    }

    @Override
    public String getTimeLeftBeforeArrival() {
        return null;
    }

    @Override
    public String getSourceTimeInPrettyFormat() {
        return null;
    }

    @Override
    public boolean isPrior() {
        // Derived from isDepartureTimeNow, so it inherits that method's crew-type override.
        return !isDepartureTimeNow();
    }

    @Override
    public String getFlightNumber() {
        return flightNumber;
    }

    @Override
    public void setFlightNumber(String prefix) {
        this.flightNumber = prefix;
    }

    public String getComment() {
        // Never returns null; an unset comment reads as an empty string.
        return comment != null ? comment : "";
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    @Nullable
    public MapGeoPosition[] getTrack() {
        if (preliminaryInfo == null) {
            return null;
        }
        CrewType crewType = DraraRexManager.getInstance().getCurrentCrewType();
        // For a crew type whose isJaldaTo is true, the route is looked up under
        // findHiddenCrewType(null) instead.
        if (crewType != null && crewType.isJaldaTo()) {
            crewType = DraraRexManager.getInstance().findHiddenCrewType(null);
        }
        return preliminaryInfo.getRouteByCrewGroup(crewType);
    }

    public String getDepartureTimeInStringFormat() {
        // Produces fourteen digits, year down to second, with no separators; Locale.US keeps the
        // digits ASCII whatever the device locale.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        return formatter.format(departureTime);
    }

    public Date getDepartureTimeInDateFormat() {
        return departureTime;
    }

    public void setDepartureTime(Date departureTime) {
        // In date-only mode the time is cut to the start of the day; otherwise it is converted
        // with toLocalTime.
        if (AppSettings.getInstance().isDateOnlyDeparture()) {
            this.departureTime = OrderTimeManager.getInstance().startOfDay(departureTime);
        } else {
            this.departureTime = OrderTimeManager.getInstance().toLocalTime(departureTime);
        }
    }

    @Override
    public AddressBeforeCreating getDepartureAddress() {
        // Returns null for an empty list, and also when slot 0 itself holds null.
        if (!addresses.isEmpty()) {
            return addresses.get(DEPARTURE_ADDRESS_INDEX);
        }

        return null;
    }

    public void setDepartureAddress(AddressBeforeCreating departureAddress) {
        clearTrackInfo();
        // On a first placement the flag is raised only when the address has coordinates and is not
        // empty.
        if (addresses.isEmpty()) {
            addresses.add(DEPARTURE_ADDRESS_INDEX, departureAddress);
            if (departureAddress != null && departureAddress.withCoordinates() && !departureAddress.isEmptyAddress()) {
                addressChanged = true;
            }
        } else {
            AddressBeforeCreating oldAddress = addresses.get(DEPARTURE_ADDRESS_INDEX);
            addresses.set(DEPARTURE_ADDRESS_INDEX, departureAddress);
            if(oldAddress != null) {
                AddressBeforeCreating newAddress = addresses.get(DEPARTURE_ADDRESS_INDEX);
                if(newAddress != null) {
                    // Location.distanceBetween writes the distance in metres to delta[0]; the flag
                    // is raised only when both addresses have coordinates and are more than 20 m
                    // apart, so a 15 m move leaves it unchanged.
                    float[] delta = new float[3];
                    Location.distanceBetween(oldAddress.getLatitude(), oldAddress.getLongitude(), newAddress.getLatitude(), newAddress.getLongitude(), delta);
                    if (oldAddress.withCoordinates() && newAddress.withCoordinates() && delta[0] > 20.0f) {
                        addressChanged = true;
                    }
                }
            }
        }
        addressesChangeSubject.emit(Boolean.TRUE);
    }

    @NonNull
    public List<AddressBeforeCreating> getStopsAddress() {
        ArrayList<AddressBeforeCreating> stops = new ArrayList<>();

        // Example: with size 4, slots 1 and 2 are stops; any size up to 2 yields an empty list,
        // and a new list is returned each time.
        if (addresses != null && addresses.size() > 2) {
            int count = addresses.size() - 1;
            for (int i = DEPARTURE_ADDRESS_INDEX + 1; i < count; i++) {
                stops.add(addresses.get(i));
            }
        }

        return stops;
    }

    /**
     * @return Return destination address if none exist then null.
     */
    @Override
    public AddressBeforeCreating getDestinationAddress() {
        // A departure-only list has no destination, so null is returned.
        if (addresses.size() > 1) {
            return addresses.get(addresses.size() - 1);
        }

        return null;
    }

    public void setDestinationAddress(AddressBeforeCreating destinationAddress) {
        clearTrackInfo();
        // An empty list gets a blank placeholder departure so the destination lands in slot 1;
        // with two or more entries the last slot is replaced.
        if (addresses.size() == 0) {
            addresses.add(new AddressBeforeCreating());
            addresses.add(destinationAddress);
        } else if (addresses.size() == 1) {
            addresses.add(destinationAddress);
        } else {
            addresses.set(addresses.size() - 1, destinationAddress);
        }

        addressesChangeSubject.emit(Boolean.TRUE);
    }

    /**
     * @return Return arrivals count.
     */
    public int getDestinationAddressesCount() {
        // Reports 0 whenever recommended crew is disabled; otherwise size minus one with a floor
        // of 1, so an empty or departure-only list gives 1 and size 4 gives 3.
        if (!OrderFacade.getInstance().isRecommendedCrewEnabled()) {
            return 0;
        }
        int count = addresses.size() - 1;
        return count < 1 ? 1 : count;
    }

    public boolean isAllAddressesRecognized() {
        // Null entries are skipped, so a list holding only nulls counts as recognized.
        if (addresses == null || addresses.isEmpty()) {
            return false;
        }

        for (AddressBeforeCreating address : addresses) {
            if (address != null && !address.withCoordinates()) {
                return false;
            }
        }
        return true;
    }

    public ContentChangeRelay getAddressesChangeSubject() {
        return addressesChangeSubject;
    }

    /**
     * @param address  Address to set.
     * @param index    Index of destination address to set, first destination address index is 0.
     */
    public void setDestinationAddressAtIndex(AddressBeforeCreating address, int index) {
        clearTrackInfo();
        int addressIndex = index + DEPARTURE_ADDRESS_INDEX + 1;
        // An index just past the end appends; a larger one pads with blank addresses first.
        // Example: size 2 and index 3 give slot 4, so slots 2 to 4 are added and slot 4 is then
        // set.
        if (addressIndex == addresses.size()) {
            addresses.add(address);
        } else {
            while (addressIndex >= addresses.size()) {
                addresses.add(new AddressBeforeCreating());
            }

            addresses.set(addressIndex, address);
        }

        addressesChangeSubject.emit(Boolean.TRUE);
    }

    public void setAddress(int index, AddressBeforeCreating address) {
        clearTrackInfo();
        // Takes a raw list index, not a destination index; any out-of-range value, negative
        // included, appends.
        if (index < 0 || index >= addresses.size()) {
            addresses.add(address);
        } else {
            addresses.set(index, address);
        }

        addressesChangeSubject.emit(Boolean.TRUE);
    }

    @Nullable
    public CrewInfo getSelectedCrew() {
        return selectedCrew;
    }

    public void setSelectedCrew(@Nullable CrewInfo selectedCrew) {
        this.selectedCrew = selectedCrew;
    }

    public boolean isUseAutoSearch() {
        return useAutoSearch;
    }

    public void setUseAutoSearch(boolean useAutoSearch) {
        this.useAutoSearch = useAutoSearch;
    }

    public boolean isStopsExists() {
        // False whenever recommended crew is disabled, since the count is then 0.
        return getDestinationAddressesCount() >= 2;
    }

    public boolean isArrivalExists() {
        // Based only on list size, not on the recommended-crew setting.
        return addresses != null && addresses.size() > 1;
    }

    public boolean isDepartureTimeNow() {

        CrewType currentCrewType = DraraRexManager.getInstance().getCurrentCrewType();
        // Forced to true when there is no crew type or it cannot use prior orders; the stored flag
        // matters only otherwise.
        return (currentCrewType == null || !currentCrewType.canUsePriorOrders()) ? true : departureTimeNow;
    }

    public void setDepartureTimeNow(boolean departureTimeNow) {
        this.departureTimeNow = departureTimeNow;
    }

    public String getPhoneToDial() {
        return phoneToDial;
    }

    public void setPhoneToDial(String phoneToDial) {
        this.phoneToDial = phoneToDial;
    }

    public UUID getCurrentGuid() {
        return currentGuid;
    }

    public void setCurrentGuid(UUID guid) {
        this.currentGuid = guid;
    }

    /**
     * Returns the field itself, so changes made through it skip track clearing and change
     * emission.
     */
    public List<AddressBeforeCreating> getAddresses() {
        return addresses;
    }

    public void setAddresses(List<AddressBeforeCreating> addresses) {
        clearTrackInfo();
        // Keeps the caller's list reference rather than copying it.
        this.addresses = addresses;
        addressesChangeSubject.emit(Boolean.TRUE);
    }

    public AddressIndex getAddressIndexToCorrect() {
        return addressIndexToCorrect;
    }

    public void setAddressIndexToCorrect(AddressIndex addressIndexToCorrect) {
        this.addressIndexToCorrect = addressIndexToCorrect;
    }

    public int getAddressesCount() {
        // Example: a departure plus one untitled destination with recommended crew enabled gives
        // 1, because isThereAnyDestinationAddress is false; giving that destination a title makes
        // it 2.
        int count = isThereAnyDestinationAddress() ? getDestinationAddressesCount() : 0;
        return getDepartureAddress() != null ? count + 1 : count;
    }

    public List<PreOrderTemplate> getPreOrderTemplates() {
        // After setPreOrderTemplates(null), the next read reloads the templates from OrderUtils.
        if (preOrderTemplates == null) {
            preOrderTemplates = OrderUtils.getPreOrderTemplates();
        }

        return preOrderTemplates;
    }

    public void setPreOrderTemplates(List<PreOrderTemplate> templates) {
        preOrderTemplates = templates;
    }

    public void resetPreOrderTemplates() {
        // Reloads unconditionally, replacing any templates set earlier.
        preOrderTemplates = OrderUtils.getPreOrderTemplates();
    }

    public String getPassengerName() {
        return passengerName;
    }

    public void setPassengerName(String passengerName) {
        this.passengerName = passengerName;
    }

    public List<EntrancePoint> getEntrancePoints() {
        return entrancePoints;
    }

    public void setEntrancePoints(List<EntrancePoint> entrancePoints) {
        // Null is turned into an empty list, so getEntrancePoints never returns null.
        this.entrancePoints = entrancePoints == null ? new ArrayList<>() : entrancePoints;
    }

    public ObsavanTimeZone getDepartureTimezone() {
        return departureTimezone;
    }

    public void setDepartureTimezone(ObsavanTimeZone timezone) {
        // A null argument falls back to ObsavanTimeZone.CURRENT. The field stays null until this
        // setter is called.
        this.departureTimezone = timezone != null ? timezone : ObsavanTimeZone.CURRENT;
    }

    public boolean isAddressChanged() {
        return addressChanged;
    }

    public void setAddressChanged(boolean value) {
        // The only way to clear the flag once setDepartureAddress has raised it.
        addressChanged = value;
    }

    public List<AddressBeforeCreating> getClientAddresses() {
        return clientAddresses;
    }

    public void setClientAddresses(List<AddressBeforeCreating> clientAddresses) {
        // Stored as given; nothing else in this class reads it.
        this.clientAddresses = clientAddresses;
    }

    public boolean isNeedCustomValidate() {
        return needCustomValidate;
    }

    public void setNeedCustomValidate(boolean needCustomValidate) {
        this.needCustomValidate = needCustomValidate;
    }

    public OrderPreliminaryInfo getPreliminaryInfo() {
        return preliminaryInfo;
    }

    public boolean isCrewUnavailableError() {
        return crewUnavailableError;
    }

    public void setCrewUnavailableError(boolean crewUnavailableError) {
        this.crewUnavailableError = crewUnavailableError;
    }

    public boolean isPreCostRequested() {
        return preCostRequested;
    }

    public void setPreCostRequested(boolean preCostRequested) {
        this.preCostRequested = preCostRequested;
    }

    public OrderPreliminaryInfo getPreviousPreliminaryInfo() {
        return previousPreliminaryInfo;
    }
}
