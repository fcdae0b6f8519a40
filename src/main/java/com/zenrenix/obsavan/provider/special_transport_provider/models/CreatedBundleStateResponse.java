/*
 * Holds one order's state as Gson parses it from JSON: each annotated field is bound to the
 * snake_case key named beside it, and @Keep stops code shrinking from removing or renaming the
 * members that reflection fills. Callers mostly read values back through plain getters. A few
 * methods derive views instead: the departure address is the first entry of the address list, the
 * route getter never returns null, and the finished check tests the state string against a
 * collection kept by CreatedOrder. Some fields also have setters, so a parsed instance can be
 * adjusted or filled in afterwards, including the two fields that carry no JSON key annotation.
 */
package com.zenrenix.obsavan.provider.special_transport_provider.models;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.obsavan.provider.crews_provider.models.CrewTracksResponse;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.CrewInfoForState;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.Feedback;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.FiscalOperation;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.PerformerInfoForState;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.RequirementState;
import com.zenrenix.obsavan.provider.time_provider.models.ObsavanTimeZone;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

import java.util.ArrayList;
import java.util.List;

@Keep
public class CreatedBundleStateResponse {
    @SerializedName("abort_reason")
    private String abortReason;
    /**
     * The order of this list matters, because getDepartureAddress treats element 0 as the
     * departure point.
     */
    @SerializedName("addresses")
    private List<AddressAfterCreating> addresses;
    /**
     * Bound to client_can_chat_with_driver and read through isCanChat. It is false when the key is
     * missing, like every primitive boolean here except clientCanCancelOrder.
     */
    @SerializedName("client_can_chat_with_driver")
    private boolean canChat;
    @SerializedName("client_id")
    private int clientId;
    @SerializedName("client_name")
    private String clientName;
    @SerializedName("client_type")
    private String clientType;
    @SerializedName("comment")
    private String comment;
    @SerializedName("create_time")
    private String createTime;
    @SerializedName("crew_group")
    private int crewGroup;
    @SerializedName("crew_info")
    private CrewInfoForState crewInfo;
    @SerializedName("crew_track")
    private CrewTracksResponse crewTracks;
    @SerializedName("customer")
    private String customer;
    private ObsavanTimeZone departureTimezone;
    @SerializedName("duration_minutes")
    private int durationMinutes;
    /**
     * This is a boxed Integer, so an absent employee_id leaves it null and callers must check it
     * before unboxing; the int fields around it fall back to 0 instead.
     */
    @SerializedName("employee_id")
    private Integer employeeId;
    @SerializedName("employee_name")
    private String employeeName;
    @SerializedName("feedback")
    private Feedback feedback;
    /**
     * Time values stay as raw strings. source_time and source_time_iso8601 are kept in separate
     * fields, and nothing here converts between them.
     */
    @SerializedName("finish_time_iso8601")
    private String finishTime;
    @SerializedName("fiscal_operations")
    private List<FiscalOperation> fiscalOperations;
    @SerializedName("flight_number")
    private String flightNumber;
    @SerializedName("free_waiting_time")
    private int freeWaitingTime;
    /**
     * Long-valued message id taken from chat_driver_max_read_message_id; it is 0 when the key is
     * absent.
     */
    @SerializedName("chat_driver_max_read_message_id")
    private long maxDriverReadMessageId;
    /**
     * Initialised to true. Gson builds this class through its implicit no-argument constructor, so
     * the initialiser runs and a response without client_can_cancel_order still reports that the
     * client may cancel.
     */
    @SerializedName("client_can_cancel_order")
    private boolean clientCanCancelOrder = true;
    @SerializedName("need_pass_polls")
    private boolean needPassPolls;
    @SerializedName("order_id")
    private long orderId;
    /**
     * Also has no JSON key annotation. It is declared as ArrayList rather than List, and
     * getOrderTrack and setOrderTrack use the same concrete type.
     */
    private ArrayList<MapGeoPosition> orderTrack;
    @SerializedName("orders_count")
    private int ordersCount;
    @SerializedName("passenger")
    private String passenger;
    @SerializedName("performer_info")
    private PerformerInfoForState performerInfo;
    @SerializedName("phone_to_dial")
    private String phoneToDial;
    @SerializedName("prior_to_current_before_minutes")
    private int priorToCurrentBeforeMinutes;
    /**
     * isReallyPrior and isPrior come from two separate keys, and neither is derived from the other
     * here; only isPrior can be changed later, through setPrior.
     */
    @SerializedName("is_really_prior")
    private boolean isReallyPrior;
    @SerializedName("is_prior")
    private boolean isPrior;
    @SerializedName("release_point")
    private MapGeoPosition releasePoint;
    @SerializedName("attribute_values")
    private List<RequirementState> requirements;
    /**
     * The full route arrives as an array, while the three partial routes below are lists; only the
     * array gets a null guard in its getter.
     */
    @SerializedName("route")
    private MapGeoPosition[] route;
    @SerializedName("route_to_dest_address")
    private List<MapGeoPosition> routeToDestAddress;
    @SerializedName("route_to_release_point")
    private List<MapGeoPosition> routeToReleasePoint;
    @SerializedName("route_to_source_address")
    private List<MapGeoPosition> routeToSourceAddress;
    @SerializedName("source_time")
    private String sourceTime;
    @SerializedName("source_time_calculated_by_route")
    private boolean sourceTimeCalculatedByRoute;
    @SerializedName("source_time_iso8601")
    private String sourceTimeIso8601;
    @SerializedName("special_transport_orders_count")
    private int spOrdersCount;
    @SerializedName("state")
    private String state;
    /**
     * Bound to special_transport and exposed through isJaldaTo.
     */
    @SerializedName("special_transport")
    private boolean jaldaTo;
    /**
     * Bound to use_cancel_order_penalty and exposed through isUsePenalty; it has no setter, so it
     * keeps its parsed value.
     */
    @SerializedName("use_cancel_order_penalty")
    private boolean usePenalty;
    @SerializedName("is_obsavan_order")
    private boolean isObsavanOrder;
    @SerializedName("chat_client_unread_messages_count")
    private int unreadMessagesCount;
    @SerializedName("vtm_key")
    private String vtmKey;
    @SerializedName("waiting_start_time")
    private String waitingStartTime;

    public String getAbortReason() {
        return abortReason;
    }

    public List<AddressAfterCreating> getAddresses() {
        return addresses;
    }

    public int getClientId() {
        return clientId;
    }

    public String getClientName() {
        return clientName;
    }

    public String getClientType() {
        return clientType;
    }

    public String getComment() {
        return comment;
    }

    public String getCreateTime() {
        return createTime;
    }

    public int getCrewGroup() {
        return crewGroup;
    }

    public CrewInfoForState getCrewInfo() {
        return crewInfo;
    }

    public CrewTracksResponse getCrewTracks() {
        return crewTracks;
    }

    public String getCustomer() {
        return customer;
    }

    /**
     * Returns addresses.get(0), or null when the list is null or empty. For addresses [A, B] the
     * result is A.
     */
    public AddressAfterCreating getDepartureAddress() {
        if (addresses == null || addresses.size() <= 0) return null;
        return addresses.get(0);
    }

    public ObsavanTimeZone getDepartureTimezone() {
        return departureTimezone;
    }

    public int getDurationMinutes() {
        return durationMinutes;
    }

    public Integer getEmployeeId() {
        return employeeId;
    }

    public String getEmployeeName() {
        return employeeName;
    }

    public Feedback getFeedback() {
        return feedback;
    }

    public String getFinishTime() {
        return finishTime;
    }

    public List<FiscalOperation> getFiscalOperations() {
        return fiscalOperations;
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    public int getFreeWaitingTime() {
        return freeWaitingTime;
    }

    public long getMaxDriverReadMessageId() {
        return maxDriverReadMessageId;
    }

    public long getOrderId() {
        return orderId;
    }

    public ArrayList<MapGeoPosition> getOrderTrack() {
        return orderTrack;
    }

    public int getOrdersCount() {
        return ordersCount;
    }

    public String getPassenger() {
        return passenger;
    }

    public PerformerInfoForState getPerformerInfo() {
        return performerInfo;
    }

    public String getPhoneToDial() {
        return phoneToDial;
    }

    public int getPriorToCurrentBeforeMinutes() {
        return priorToCurrentBeforeMinutes;
    }

    public MapGeoPosition getReleasePoint() {
        return releasePoint;
    }

    public List<RequirementState> getRequirements() {
        return requirements;
    }

    /**
     * Never returns null. A response without a route gives a new zero-length array on each call;
     * otherwise the parsed array itself is returned, so writes into it change this object.
     */
    public MapGeoPosition[] getRoute() {
        if (route == null) {
            return new MapGeoPosition[0];
        }
        return route;
    }

    public List<MapGeoPosition> getRouteToDestAddress() {
        return routeToDestAddress;
    }

    public List<MapGeoPosition> getRouteToReleasePoint() {
        return routeToReleasePoint;
    }

    public List<MapGeoPosition> getRouteToSourceAddress() {
        return routeToSourceAddress;
    }

    public String getSourceTime() {
        return sourceTime;
    }

    public String getSourceTimeIso8601() {
        return sourceTimeIso8601;
    }

    public int getSpOrdersCount() {
        return spOrdersCount;
    }

    public String getState() {
        return state;
    }

    public int getUnreadMessagesCount() {
        return unreadMessagesCount;
    }

    public String getVtmKey() {
        return vtmKey;
    }

    public String getWaitingStartTime() {
        return waitingStartTime;
    }

    public boolean isCanChat() {
        return canChat;
    }

    public boolean isClientCanCancelOrder() {
        return clientCanCancelOrder;
    }

    /**
     * @return true если состояние входит в {@link CreatedOrder#isSimpleSpTrOrderFinished()}
     */
    public boolean isFinished() {
        // A null state short-circuits to false, so contains is never called with null. Any other
        // state counts as finished only when that collection contains it.
        if (state == null) return false;
        return CreatedOrder.isSimpleSpTrOrderFinished().contains(state);
    }

    public boolean isNeedPassPolls() {
        return needPassPolls;
    }

    public boolean isPrior() {
        return isPrior;
    }

    public boolean isReallyPrior() {
        return isReallyPrior;
    }

    public boolean isSourceTimeCalculatedByRoute() {
        return sourceTimeCalculatedByRoute;
    }

    public boolean isJaldaTo() {
        return jaldaTo;
    }

    public boolean isObsavanOrder() {
        return isObsavanOrder;
    }

    public boolean isUsePenalty() {
        return usePenalty;
    }

    public void setAbortReason(String abortReason) {
        this.abortReason = abortReason;
    }

    public void setAddresses(List<AddressAfterCreating> addresses) {
        this.addresses = addresses;
    }

    public void setClientId(int clientId) {
        this.clientId = clientId;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setCrewGroup(int crewGroup) {
        this.crewGroup = crewGroup;
    }

    public void setCrewInfo(CrewInfoForState crewInfo) {
        this.crewInfo = crewInfo;
    }

    public void setDepartureTimezone(ObsavanTimeZone departureTimezone) {
        this.departureTimezone = departureTimezone;
    }

    public void setFeedback(Feedback feedback) {
        this.feedback = feedback;
    }

    public void setFinishTime(String finishTime) {
        this.finishTime = finishTime;
    }

    public void setFlightNumber(String flightNumber) {
        this.flightNumber = flightNumber;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public void setOrderTrack(ArrayList<MapGeoPosition> orderTrack) {
        this.orderTrack = orderTrack;
    }

    public void setPerformerInfo(PerformerInfoForState performerInfo) {
        this.performerInfo = performerInfo;
    }

    /**
     * Sets the field read by isPrior. isReallyPrior has no setter and keeps its parsed value.
     */
    public void setPrior(boolean prior) {
        isPrior = prior;
    }

    public void setPriorToCurrentBeforeMinutes(int priorToCurrentBeforeMinutes) {
        this.priorToCurrentBeforeMinutes = priorToCurrentBeforeMinutes;
    }

    public void setRequirements(List<RequirementState> requirements) {
        this.requirements = requirements;
    }

    public void setSourceTime(String sourceTime) {
        this.sourceTime = sourceTime;
    }

    /**
     * Changing state also changes what isFinished reports for this instance.
     */
    public void setState(String state) {
        this.state = state;
    }

    public void setObsavanOrder(boolean obsavanOrder) {
        isObsavanOrder = obsavanOrder;
    }

    public void setVtmKey(String vtmKey) {
        this.vtmKey = vtmKey;
    }

    @NonNull
    @Override
    public String toString() {
        // Describes the object by orderId alone, with no other field ever included; for example,
        // orderId 42 gives OrderForStateResponse{orderId=42}.
        return "OrderForStateResponse{" +
                "orderId=" + orderId +
                '}';
    }


}
