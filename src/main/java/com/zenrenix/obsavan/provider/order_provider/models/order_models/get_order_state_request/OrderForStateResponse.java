/*
 * Models the order-state reply that Gson builds from JSON. Each @SerializedName field takes the
 * matching key, and nested objects such as the crew, bill, fiscal operations and requirement
 * values are parsed into their own classes. Most members are plain getters and setters over those
 * fields. Three fields carry no @SerializedName, so Gson can only match them by their Java field
 * name, and they have setters for filling them after parsing: departureTimezone, orderTrack and
 * hasPropertyClientCanCancelOrder. getRoute and getDepartureAddress add fallbacks over the raw
 * fields, and the nested ClientMessage and Ownership types map parts of the same reply.
 */
package com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo;
import com.zenrenix.obsavan.provider.crews_provider.models.CrewTracksResponse;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.obsavan.provider.time_provider.models.ObsavanTimeZone;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

import java.util.ArrayList;
import java.util.List;

@Keep
public class OrderForStateResponse {

    @SerializedName("state")
    private String state;

    /**
     * Gson builds this class through its implicit no-arg constructor, so this initializer runs
     * first. A reply without client_can_cancel_order therefore leaves true, and only an explicit
     * false turns cancelling off.
     */
    @SerializedName("client_can_cancel_order")
    private boolean clientCanCancelOrder = true;
    /**
     * Because clientCanCancelOrder reads true both when the key was sent as true and when it was
     * absent, this separate flag is the only place that can record whether the reply held the key.
     * Only its setter changes it in the code shown.
     */
    private boolean hasPropertyClientCanCancelOrder;

    public boolean isHasPropertyClientCanCancelOrder() {
        return hasPropertyClientCanCancelOrder;
    }
    public void setHasPropertyClientCanCancelOrder(boolean hasPropertyClientCanCancelOrder) {
        this.hasPropertyClientCanCancelOrder = hasPropertyClientCanCancelOrder;
    }

    @SerializedName("client_id")
    private int clientId;

    @SerializedName("client_name")
    private String clientName;

    @SerializedName("client_type")
    private String clientType;

    /**
     * Order matters: getDepartureAddress takes element 0 as the departure point, so later elements
     * are the stops that follow it.
     */
    @SerializedName("addresses")
    private List<AddressAfterCreating> addresses;

    @SerializedName("order_id")
    private long orderId;

    @SerializedName("performer_info")
    private PerformerInfoForState performerInfo;

    /**
     * Gson leaves each route list null when its key is missing, and these getters pass that null
     * on unchanged, unlike getRoute.
     */
    @SerializedName("route_to_source_address")
    private List<MapGeoPosition> routeToSourceAddress;

    @SerializedName("route_to_source_address_distance")
    private double routeToSourceAddressDistance;

    @SerializedName("route_to_dest_address")
    private List<MapGeoPosition> routeToDestAddress;

    @SerializedName("route_to_dest_address_distance")
    private double routeToDestAddressDistance;

    @SerializedName("route_to_combined_order_source_addresses")
    private List<MapGeoPosition> routeToCombinedOrderSourceAddresses;

    @SerializedName("vtm_key")
    private String vtmKey;

    @SerializedName("create_time")
    private String createTime;

    @SerializedName("is_prize")
    private boolean isPrize;

    @SerializedName("is_prior")
    private boolean isPrior;

    @SerializedName("is_really_prior")
    private boolean isReallyPrior;

    @SerializedName("waiting_start_time")
    private String waitingStartTime;

    @SerializedName("waiting_minute_cost")
    private double waitingMinuteCost;

    @SerializedName("free_waiting_time")
    private int freeWaitingTime;

    @SerializedName("source_time")
    private String sourceTime;

    @SerializedName("source_time_iso8601")
    private String sourceTimeIso8601;

    /**
     * The Java name drops the suffix, but the JSON key is finish_time_iso8601, so the string stays
     * in that format and is not parsed here.
     */
    @SerializedName("finish_time_iso8601")
    private String finishTime;

    @SerializedName("source_time_calculated_by_route")
    private boolean sourceTimeCalculatedByRoute;

    @SerializedName("passenger")
    private String passenger;

    @SerializedName("customer")
    private String customer;

    @SerializedName("comment")
    private String comment;

    @SerializedName("bill")
    private BillForState bill;

    @SerializedName("feedback")
    private Feedback feedback;

    @SerializedName("duration_minutes")
    private int durationMinutes;

    @SerializedName("prior_to_current_before_minutes")
    private int priorToCurrentBeforeMinutes;

    @SerializedName("orders_count")
    private int ordersCount;

    @SerializedName("release_point")
    private MapGeoPosition releasePoint;

    @SerializedName("route_to_release_point")
    private List<MapGeoPosition> routeToReleasePoint;

    /**
     * Maps chat_driver_max_read_message_id, the highest message id the driver has read, kept as a
     * long and left at 0 when the key is absent.
     */
    @SerializedName("chat_driver_max_read_message_id")
    private long maxDriverReadMessageId;

    @SerializedName("chat_client_unread_messages_count")
    private int unreadMessagesCount;

    /**
     * Holds per-client unread counts rather than one number; ClientMessage.get picks the entry for
     * a given client.
     */
    @SerializedName("operator_chat_client_unread_messages_count")
    private List<ClientMessage> clientsMessagesCount;

    @SerializedName("client_can_chat_with_driver")
    private boolean canChat;

    /**
     * Boxed Integer, unlike the int fields, so a missing or null employee_id stays null instead of
     * becoming 0.
     */
    @SerializedName("employee_id")
    private Integer employeeId;

    @SerializedName("employee_name")
    private String employeeName;

    @SerializedName("is_sharing")
    private boolean isSharing;

    @SerializedName("crew_group")
    private int crewGroup;

    @SerializedName("flight_number")
    private String flightNumber;

    @SerializedName("abort_reason")
    private String abortReason;

    @SerializedName("crew_info")
    private CrewInfoForState crewInfo;

    @SerializedName("auction_drivers")
    private List<CrewInfo> auctionDrivers;

    @SerializedName("is_auction")
    private boolean auction;

    /**
     * The key is auction_default_cost even though the field and its getter getAuctionDefaultDost
     * use another spelling; renaming the field alone does not change the JSON mapping.
     */
    @SerializedName("auction_default_cost")
    private double auctionDefaultDost;

    @SerializedName("auto_payment")
    private AutoPaymentForState autoPayment;

    private ObsavanTimeZone departureTimezone;

    @SerializedName("fiscal_operations")
    private List<FiscalOperation> fiscalOperations;

    @SerializedName("is_obsavan_order")
    private boolean isObsavanOrder;

    @SerializedName("special_transport_orders_count")
    private int spOrdersCount;

    @SerializedName("can_be_combined")
    private boolean canBeCombined;

    @SerializedName("phone_to_dial")
    private String phoneToDial;

    @SerializedName("combined_order_dest_addresses_points")
    private List<MapGeoPosition> combinedOrderDestAddressesPoints;

    @SerializedName("combined_order_source_addresses_points")
    private List<MapGeoPosition> combinedOrderSourceAddressesPoints;

    /**
     * Kept as an array, unlike the other routes; read it through getRoute, which never returns
     * null.
     */
    @SerializedName("route")
    private MapGeoPosition[] route;

    /**
     * Gson maps normal, family_owner and family_member onto the Ownership constants; a missing key
     * leaves null.
     */
    @SerializedName("order_ownership")
    private Ownership orderOwnership;

    @SerializedName("crew_track")
    private CrewTracksResponse crewTracks;

    @SerializedName("is_part_of_combined")
    private boolean partOfCombined;

    @SerializedName("use_cancel_order_penalty")
    private boolean usePenalty;

    @SerializedName("attribute_values")
    private List<RequirementState> requirements;

    public String getAbortReason() {
        return abortReason;
    }

    public List<AddressAfterCreating> getAddresses() {
        return addresses;
    }

    public double getAuctionDefaultDost() {
        return auctionDefaultDost;
    }

    public List<CrewInfo> getAuctionDrivers() {
        return auctionDrivers;
    }

    public AutoPaymentForState getAutoPayment() {
        return autoPayment;
    }

    public BillForState getBill() {
        return bill;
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

    public List<ClientMessage> getClientsMessagesCount() {
        return clientsMessagesCount;
    }

    public List<MapGeoPosition> getCombinedOrderDestAddressesPoints() {
        return combinedOrderDestAddressesPoints;
    }

    public List<MapGeoPosition> getCombinedOrderSourceAddressesPoints() {
        return combinedOrderSourceAddressesPoints;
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
     * Returns the first address as the departure point, or null when the list is null or empty.
     * For example, with addresses [A, B, C] the result is A.
     */
    public AddressAfterCreating getDepartureAddress() {
        if (addresses != null && !addresses.isEmpty()) {
            return addresses.get(0);
        } else {
            return null;
        }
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

    public Ownership getOrderOwnership() {
        return orderOwnership;
    }

    /**
     * Starts null and stays null until setOrderTrack stores a list, so callers must handle null.
     */
    private ArrayList<MapGeoPosition> orderTrack = null;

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
     * Turns a missing route into a fresh empty array so callers can loop over it or read its
     * length without a null check; a present array is returned as is, not copied.
     */
    public MapGeoPosition[] getRoute() {
        if (route == null) {
            return new MapGeoPosition[]{};
        } else {
            return route;
        }
    }

    public List<MapGeoPosition> getRouteToCombinedOrderSourceAddresses() {
        return routeToCombinedOrderSourceAddresses;
    }

    public List<MapGeoPosition> getRouteToDestAddress() {
        return routeToDestAddress;
    }

    public double getRouteToDestAddressDistance() {
        return routeToDestAddressDistance;
    }

    public List<MapGeoPosition> getRouteToReleasePoint() {
        return routeToReleasePoint;
    }

    public List<MapGeoPosition> getRouteToSourceAddress() {
        return routeToSourceAddress;
    }

    public double getRouteToSourceAddressDistance() {
        return routeToSourceAddressDistance;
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

    public double getWaitingMinuteCost() {
        return waitingMinuteCost;
    }

    public String getWaitingStartTime() {
        return waitingStartTime;
    }

    public boolean isAuction() {
        return auction;
    }

    public boolean isCanBeCombined() {
        return canBeCombined;
    }

    public boolean isCanChat() {
        return canChat;
    }

    /**
     * Returns true when the reply omitted client_can_cancel_order, because of the field
     * initializer; check isHasPropertyClientCanCancelOrder to tell that case from an explicit
     * true.
     */
    public boolean isClientCanCancelOrder() {
        return clientCanCancelOrder;
    }

    public boolean isPartOfCombined() {
        return partOfCombined;
    }

    public boolean isPrior() {
        return isPrior;
    }

    public boolean isPrize() {
        return isPrize;
    }

    public boolean isReallyPrior() {
        return isReallyPrior;
    }

    public boolean isSharing() {
        return isSharing;
    }

    public boolean isSourceTimeCalculatedByRoute() {
        return sourceTimeCalculatedByRoute;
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

    public void setAutoPayment(AutoPaymentForState autoPayment) {
        this.autoPayment = autoPayment;
    }

    public void setBill(BillForState bill) {
        this.bill = bill;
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

    public void setState(String state) {
        this.state = state;
    }

    public void setObsavanOrder(boolean obsavanOrder) {
        isObsavanOrder = obsavanOrder;
    }

    public void setVtmKey(String vtmKey) {
        this.vtmKey = vtmKey;
    }

    /**
     * Prints only orderId, so log output carries none of the client names, phones or addresses
     * held in the other fields.
     */
    @NonNull
    @Override
    public String toString() {
        return "OrderForStateResponse{" +
                "orderId=" + orderId +
                '}';
    }

    /**
     * One entry of operator_chat_client_unread_messages_count: the unread message count for one
     * client id.
     */
    @Keep
    public static class ClientMessage {

        @SerializedName("client_id")
        private long clientId;

        @SerializedName("count")
        private int unreadMessagesCount;

        public long getClientId() {
            return clientId;
        }

        public int getUnreadMessagesCount() {
            return unreadMessagesCount;
        }

        /**
         * Scans the list in order and returns the first non-null entry whose clientId equals
         * clientInfo.getId(). It returns null when the list is null or empty, when clientInfo is
         * null, or when no entry matches. For example, with entries for ids 5 and 7, asking for id
         * 7 returns the second entry and id 9 returns null.
         */
        public static ClientMessage get(List<ClientMessage> messagesList, ClientInfo clientInfo) {
            if (messagesList != null && !messagesList.isEmpty() && clientInfo != null) {
                for (ClientMessage message : messagesList) {
                    if (message != null && message.clientId == clientInfo.getId())
                        return message;
                }
            }
            return null;
        }
    }

    @Keep
    public enum Ownership {
        @SerializedName("normal")
        NORMAL,
        @SerializedName("family_owner")
        FAMILY_OWNER,
        @SerializedName("family_member")
        FAMILY_MEMBER
    }
}
