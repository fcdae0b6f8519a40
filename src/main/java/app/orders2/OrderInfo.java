/*
 * Holds one order's details. It can be built from either of two server responses, a CreatedOrder
 * or an OrderForStateResponse, and then filled further through setters for route, stops, parking,
 * passengers and urgency. Both copying constructors read the same set of fields and stop early on
 * a null argument, which leaves every field at its default and jaldaToType at NONE. Gson
 * annotations map server JSON keys onto the private fields. Identity is the order id alone, so
 * equals and hashCode treat two instances with the same id as one entry in sets and maps.
 */
package app.orders2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToStatus;
import com.zenrenix.obsavan.provider.time_provider.models.ObsavanTimeZone;
import com.zenrenix.obsavan.provider.vehicle_sharing_provider.models.ParkingModel;
import com.zenrenix.obsavan.provider.vehicle_sharing_provider.models.SharingCarsModel;

import java.util.List;

public class OrderInfo {

    @SerializedName("orders_count")
    private int ordersCount;
    @SerializedName("special_transport_orders_count")
    private int jaldaToOrdersCount;
    /**
     * Ownership may stay null when the source sends none; the three ownership checks below treat
     * null as normal ownership.
     */
    @SerializedName("order_ownership")
    private OrderForStateResponse.Ownership ownership;
    @SerializedName("client_id")
    private int clientId;

    @Expose
    @SerializedName("order_id")
    private long orderId;

    /**
     * Trip distance and time have no JSON mapping and come only from the constructors or setters;
     * the state-response constructor fills them only when a bill is present.
     */
    public double tripDistance;
    public long tripTime;

    @Expose
    @SerializedName("source_time")
    private String sourceTime;

    @Expose
    @SerializedName("source_time_iso8601")
    private String sourceTimeIso8601;
    public ObsavanTimeZone departureTimezone;

    @Expose
    @SerializedName("is_obsavan_order")
    private boolean obsavanOrder;

    @Expose
    @SerializedName("crew_group")
    private int crewGroup;

    @Expose
    @SerializedName("crew_info")
    private SharingCarsModel crewInfo;

    /**
     * Defaults to NONE, so an instance built with the no-arg constructor or from a null source
     * still has a status; both copying constructors replace it with JaldaToStatus.fromCode of the
     * source state.
     */
    public JaldaToStatus jaldaToType = JaldaToStatus.NONE;

    @Expose
    @SerializedName("create_time")
    private String   createTime;
    @Expose
    @SerializedName("customer")
    private String   customer;
    @Expose
    @SerializedName("client_name")
    private String   clientName;

    /**
     * Raw List fields with no element type; the setters store the given reference, so later
     * changes to the caller's list show through here.
     */
    public List waypoints;
    public List stops;
    public boolean urgent;

    public String comment;
    public int    passengerCount;

    public ParkingModel parking;

    /**
     * Leaves every field at its default, for Gson or for building an instance by hand through the
     * setters.
     */
    public OrderInfo() {
    }

    /**
     * Copies a freshly created order; a null order returns at once, leaving the object as the
     * no-arg constructor would. Each non-null order gets a new SharingCarsModel built from its
     * assigned crew.
     */
    public OrderInfo(CreatedOrder order) {
        if (order == null) {
            return;
        }
        this.orderId = order.getOrderId();
        this.sourceTime = order.getSourceTime();
        this.sourceTimeIso8601 = order.getSourceTimeIso();
        this.obsavanOrder = order.isObsavanOrder();
        this.crewGroup = order.getCrewGroupId();
        this.crewInfo = new SharingCarsModel(order.getAssignedCrew());
        this.departureTimezone = order.getDepartureTimezone();
        this.ordersCount = order.getOrdersCount();
        this.jaldaToOrdersCount = order.getSpOrdersCount();
        this.jaldaToType = JaldaToStatus.fromCode(order.getState());
        this.createTime = order.getCreateTime();
        this.customer = order.getCustomer();
        this.clientName = order.getClientName();
        this.ownership = order.getOrderOwnership();
        this.clientId = order.getClientId();
        this.ordersCount = order.getOrdersCount();
        this.jaldaToOrdersCount = order.getSpOrdersCount();
        this.tripTime = order.getTripTime();
        this.tripDistance = order.getTripDistance();
    }

    /**
     * Copies an order-state response the same way, except that trip time and distance come from
     * its bill; without a bill they stay at 0 and 0.0.
     */
    public OrderInfo(OrderForStateResponse orderStateResponse) {
        if (orderStateResponse == null) {
            return;
        }
        this.orderId = orderStateResponse.getOrderId();
        this.sourceTime = orderStateResponse.getSourceTime();
        this.sourceTimeIso8601 = orderStateResponse.getSourceTimeIso8601();
        this.obsavanOrder = orderStateResponse.isObsavanOrder();
        this.crewGroup = orderStateResponse.getCrewGroup();
        this.crewInfo = new SharingCarsModel(orderStateResponse.getCrewInfo());
        this.departureTimezone = orderStateResponse.getDepartureTimezone();
        this.ordersCount = orderStateResponse.getOrdersCount();
        this.jaldaToOrdersCount = orderStateResponse.getSpOrdersCount();
        this.jaldaToType = JaldaToStatus.fromCode(orderStateResponse.getState());
        this.createTime = orderStateResponse.getCreateTime();
        this.customer = orderStateResponse.getCustomer();
        this.clientName = orderStateResponse.getClientName();
        this.ownership = orderStateResponse.getOrderOwnership();
        this.clientId = orderStateResponse.getClientId();
        this.ordersCount = orderStateResponse.getOrdersCount();
        this.jaldaToOrdersCount = orderStateResponse.getSpOrdersCount();
        // Checking the bill first avoids a NullPointerException when the response has none.
        if (orderStateResponse.getBill() != null) {
            this.tripTime = orderStateResponse.getBill().getTripTime();
            this.tripDistance = orderStateResponse.getBill().getTripDistance();
        }
    }

    public long getOrderId() {
        return orderId;
    }

    public String getCustomer() {
        return customer;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getClientName() {
        return clientName;
    }

    public int getPassengerCount() {
        return passengerCount;
    }

    public ParkingModel getParking() {
        return parking;
    }

    public SharingCarsModel getCrewInfo() {
        return crewInfo;
    }

    public int getOrdersCount() {
        return ordersCount;
    }

    public int getClientId() {
        return clientId;
    }

    /**
     * Null ownership counts as normal, so an order with no ownership data returns true here and
     * false from both family checks. For example, FAMILY_MEMBER gives false, false, true across
     * the three methods.
     */
    public boolean isNormalOwnership() {
        return ownership == null ? true : ownership == OrderForStateResponse.Ownership.NORMAL;
    }

    public boolean isFamilyOwner() {
        return ownership == null ? false : ownership == OrderForStateResponse.Ownership.FAMILY_OWNER;
    }

    public boolean isFamilyMember() {
        return ownership == null ? false : ownership == OrderForStateResponse.Ownership.FAMILY_MEMBER;
    }

    public int getCrewGroup() {
        return crewGroup;
    }

    public ObsavanTimeZone getDepartureTimezone() {
        return departureTimezone;
    }

    public long getTripTime() {
        return tripTime;
    }

    public double getTripDistance() {
        return tripDistance;
    }

    public int getJaldaToOrdersCount() {
        return jaldaToOrdersCount;
    }

    public JaldaToStatus getJaldaToType() {
        return jaldaToType;
    }

    public List getWaypoints() {
        return waypoints;
    }

    public List getStops() {return stops; }

    /**
     * Returns the same value as getOrderId, under a second name.
     */
    public long getId() {
        return orderId;
    }

    public boolean isUrgent() {
        return urgent;
    }

    public String getComment() {
        return comment;
    }
    /**
     * Compares only orderId and requires the exact same class, so two OrderInfo objects with id 42
     * but different comments or crews are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        OrderInfo orderInfo = (OrderInfo) o;
        return orderId == orderInfo.orderId;
    }

    /**
     * Matches equals by hashing the id alone; for id 42, Long.hashCode gives 42, since the high 32
     * bits are XORed into the low ones.
     */
    @Override
    public int hashCode() {
        return Long.valueOf(orderId).hashCode();
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setDepartureTimezone(ObsavanTimeZone departureTimezone) {
        this.departureTimezone = departureTimezone;
    }

    public void setWaypoints(List waypoints) {
        this.waypoints = waypoints;
    }

    public void setStops(List stops) {
        this.stops = stops;
    }

    /**
     * Changing the id changes equals and hashCode, so an instance already held in a HashSet or
     * used as a HashMap key can no longer be found there.
     */
    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }



    public void setUrgent(boolean urgent) {
        this.urgent = urgent;
    }

    public void setParking(ParkingModel parking) {
        this.parking = parking;
    }

    public void setPassengerCount(int passengerCount) {
        this.passengerCount = passengerCount;
    }

    public void setCrewInfo(SharingCarsModel sharingCarsModel) {
        this.crewInfo = sharingCarsModel;
    }

    public void setJaldaToType(JaldaToStatus jaldaToType) {
        this.jaldaToType = jaldaToType;
    }

    public void setTripDistance(double tripDistance) {
        this.tripDistance = tripDistance;
    }

    public void setTripTime(long tripTime) {
        this.tripTime = tripTime;
    }

}
