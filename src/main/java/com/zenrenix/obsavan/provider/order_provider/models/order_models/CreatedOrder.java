/*
 * Keeps the client-side state of one placed order: the copy constructor fills most fields from a
 * server state response, and setters later add routes, locations, refused crews and answers.
 * Almost every behaviour depends on the `state` string. Instance predicates compare it with the
 * state constants, and static methods return fixed groups of those constants for callers to test
 * with `contains`. Time helpers parse compact `yyyyMMddHHmmss` strings and convert between server
 * and local time through `OrderTimeManager`. Route getters return fresh arrays with points that
 * lack coordinates removed, and `compareTo` sorts current orders ahead of prior ones.
 */
package com.zenrenix.obsavan.provider.order_provider.models.order_models;

import android.location.Location;
import android.text.TextUtils;
import android.text.format.DateFormat;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider;
import com.zenrenix.obsavan.provider.application_provider.models.ApiVersion;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo;
import com.zenrenix.obsavan.provider.crews_provider.models.CrewTracksResponse;
import com.zenrenix.obsavan.provider.order_canceling_provider.models.OrderCancelReason;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.Feedback;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.FiscalOperation;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.RequirementState;
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.obsavan.provider.requirements_provider.models.Requirement;
import com.zenrenix.obsavan.provider.time_provider.models.ObsavanTimeZone;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.utils.DateTimeHelper;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import geo.markers.GeoCircle;

import app.ordertime.OrderTimeManager;

import logging.ErrorLogger;

import clientinfo.ClientInfoManager;

@Keep
public class CreatedOrder implements Order, Comparable<CreatedOrder> {

    /**
     * Each constant is the exact server value of `state`. Most checks use case-sensitive `equals`,
     * so a value sent in other letter case matches only in `getSuggestedCrew`,
     * `needToShowCrewOnNewState` and `getAssignedCrew`, which use `equalsIgnoreCase`.
     */
    public static final String ORDER_STATE_NEW = "new";
    public static final String ORDER_STATE_CREW_ASSIGNED = "crew_assigned";
    public static final String ORDER_STATE_CREW_IN_QUEUE = "in_queue";
    public static final String ORDER_STATE_CREW_AT_PLACE = "crew_at_place";
    public static final String ORDER_STATE_CALC_COMPLETED = "calc_completed";
    public static final String ORDER_STATE_PAY_TYPE_DEFINED = "pay_type_defined";
    public static final String ORDER_STATE_FINISHED = "finished";
    public static final String ORDER_STATE_CLIENT_INSIDE = "client_inside";
    public static final String ORDER_STATE_MOVING_TO_SOURCE = "moving_to_source_address";
    public static final String ORDER_STATE_ABORTED = "aborted";
    public static final String ORDER_STATE_DRIVER_REFUSED = "driver_refused";
    public static final String ORDER_STATE_WAITING_CONFIRM = "waiting_confirm";
    public static final String ORDER_STATE_WAITING_HOLD = "waiting_hold";

    /**
     * Addresses are ordered: index 0 is the departure, the last index (when there are at least
     * two) is the destination, and every index in between is a stop.
     */
    public static final int DEPARTURE_ADDRESS_INDEX = 0;

    /**
     * Joins the date part and the time part in `getSourceTimeInPrettyFormat`, so the result shows
     * on two lines with a trailing comma after the date.
     */
    public static final String DATE_TIME_DIVIDER = ", \n";

    /**
     * Sentinel for `employeeId`. It stays in place when the response carries no employee id, and
     * `isOrderOwner` tests for it.
     */
    public static final int EMPLOYEE_NOT_EXISTS = -1;
    public static final int ORDER_NOT_FOUND_ERROR_CODE = 104;

    private int clientId;
    private String clientName;
    private String clientType;


    private int crewGroup;
    private long orderId;

    private String state;
    private String abortReason;

    private boolean addressesChanged;
    /**
     * Starts as an empty list, but the response constructor may replace it with null, which is why
     * the address getters all guard against null.
     */
    private List<AddressAfterCreating> addresses = new ArrayList<>();

    private String flightNumber;
    private String comment;
    private String sourceTime;
    private boolean isPrior;
    private boolean isObsavanOrder;

    private MapGeoPosition[] track;
    private CrewInfo assignedCrew;
    private GeoCircle geoCircle;
    /**
     * Defaults to true and changes only through `setNeedToGetOrderTrack`; the constructor never
     * touches it.
     */
    private boolean needToGetOrderTrack = true;
    private long tripTime;
    private int durationMinutes;
    private double tripDistance;
    private String sourceTimeIso;
    private int priorToCurrentBeforeMinutes;
    /**
     * Starts at the sentinel so that an order built without an employee id still counts as owned
     * in `isOrderOwner`.
     */
    private int employeeId = EMPLOYEE_NOT_EXISTS;
    private String employeeName;
    private double totalSum;
    private boolean useCashless;

    /**
     * Gson reads and writes this field under the snake_case key; fields without the annotation use
     * their Java names.
     */
    @SerializedName("route_to_dest_address_distance")
    private double routeToDestAddressDistance;
    @SerializedName("route_to_source_address_distance")
    private double routeToSourceAddressDistance;
    private int spOrdersCount;
    private Feedback feedback;
    private boolean canBeCombined;
    private boolean partOfCombined;
    private String vtmKey;

    private String customer;
    private int ordersCount;
    private OrderCancelReason orderCancelReason;
    /**
     * Holds crew ids, not crew objects. `saveRefusedCrew` never adds an id twice, and
     * `setRefusedList` refills this same list instance instead of replacing it.
     */
    private List<Integer> refusedCrews = new ArrayList<>();
    private List<MapGeoPosition> routeToReleasePoint;

    private boolean canChat;

    private boolean useBankCard;

    /**
     * This field, the corrected create time and the specified location below are set only through
     * setters; the response constructor leaves them null.
     */
    private Location correctedLocation;
    private Date correctedOrderCreateTime;
    private Location specifiedLocation;
    private List<MapGeoPosition> routeToSourceAddress;
    private List<MapGeoPosition> routeToDestAddress;
    private List<MapGeoPosition> routeToCombinedOrderSourceAddresses;
    private List<MapGeoPosition> combinedOrderSourceAddressesPoints;
    private List<MapGeoPosition> combinedOrderDestAddressesPoints;
    private boolean isPrize;

    private OrdersHistoryItem.PaySystem paySystem;
    private boolean usePenalty;
    private List<AddressBeforeCreating> clientAddresses;
    private ObsavanTimeZone departureTimezone;
    private String passenger;
    private boolean isReallyPrior;
    private List<CrewInfo> auctionDrivers;
    private boolean auction;
    private int freeWaitingTime;
    private double waitingMinuteCost;
    private String waitingStartTime;
    private String timeThatDriverSetAsArrival;
    private boolean sourceTimeCalculatedByRoute;
    private String phoneToDial;

    private OrderForStateResponse.Ownership orderOwnership;
    private MapGeoPosition releasePoint;
    private boolean releasePointChanged;
    private CrewTracksResponse crewTracks;
    private String finishTime;
    private String createTime;
    private List<RequirementState> requirements;
    private int unreadMessagesCount;
    private List<Requirement> finishOrderAnswersAttrs;
    private List<FinishOrderAnswer> finishOrderAnswers;
    private long maxDriverReadMessageId;
    private List<FiscalOperation> fiscalOperations;

    private List<OrderForStateResponse.ClientMessage> clientsMessagesCount;
    private double auctionDefaultCost;
    private boolean clientCanCancelOrder;
    private boolean hasPropertyClientCanCancelOrder;

    private boolean isSharing;

    /**
     * Leaves every field initializer in effect: empty address and refused-crew lists, `employeeId`
     * of -1 and `needToGetOrderTrack` true.
     */
    public CreatedOrder() {
    }

    /**
     * Copies the response field by field. A null response yields an object equal to the no-arg
     * default. Routes to the source address and release point, client addresses, the release
     * point, the track and the finish answers are not in the response and keep their defaults.
     */
    public CreatedOrder(OrderForStateResponse orderResponse) {
        this();
        if (orderResponse != null) {
            this.orderId = orderResponse.getOrderId();
            // The arrival time starts equal to the source time from the same response, so
            // `getTimeLeftBeforeArrival` and `getTimeLeftBeforeArrivalInQueue` begin from the same
            // moment.
            this.timeThatDriverSetAsArrival = orderResponse.getSourceTime();
            this.createTime = orderResponse.getCreateTime();
            this.sourceTime = orderResponse.getSourceTime();
            this.isPrior = orderResponse.isPrior();
            this.isReallyPrior = orderResponse.isReallyPrior();
            this.isObsavanOrder = orderResponse.isObsavanOrder();
            this.vtmKey = orderResponse.getVtmKey();
            // Without a bill, trip time and distance stay 0. The bill block further down likewise
            // leaves the sum at 0 and both payment flags false.
            if (orderResponse.getBill() != null) {
                this.tripTime = orderResponse.getBill().getTripTime();
                this.tripDistance = orderResponse.getBill().getTripDistance();
            }
            this.comment = orderResponse.getComment();
            this.state = orderResponse.getState();
            this.abortReason = orderResponse.getAbortReason();
            // May assign null, which replaces the empty default list; callers must go through the
            // null-tolerant getters.
            this.addresses = orderResponse.getAddresses();
            this.crewGroup = orderResponse.getCrewGroup();
            // Stores a `CrewInfo` built from the response's crew rather than the response object
            // itself; a missing crew leaves `assignedCrew` null.
            this.assignedCrew = (orderResponse.getCrewInfo() == null) ? null : new CrewInfo(orderResponse.getCrewInfo());
            this.priorToCurrentBeforeMinutes = orderResponse.getPriorToCurrentBeforeMinutes();
            this.flightNumber = orderResponse.getFlightNumber();
            this.feedback = orderResponse.getFeedback();
            this.requirements = orderResponse.getRequirements();
            this.clientName = orderResponse.getClientName();
            this.clientType = orderResponse.getClientType();
            this.clientId = orderResponse.getClientId();
            this.crewTracks = orderResponse.getCrewTracks();
            this.finishTime = orderResponse.getFinishTime();
            this.unreadMessagesCount = orderResponse.getUnreadMessagesCount();
            this.maxDriverReadMessageId = orderResponse.getMaxDriverReadMessageId();
            this.canChat = orderResponse.isCanChat();
            this.departureTimezone = orderResponse.getDepartureTimezone();

            if (orderResponse.getBill() != null) {
                this.totalSum = orderResponse.getBill().getSum();
                this.useBankCard = orderResponse.getBill().isClientUseBankCard();
                this.useCashless = orderResponse.getBill().isCashless();
            }
            this.phoneToDial = orderResponse.getPhoneToDial();
            this.sourceTimeIso = orderResponse.getSourceTimeIso8601();
            // `paySystem` is set only when auto payment data exists, so the `is...PayUsed` checks
            // return false otherwise.
            if (orderResponse.getAutoPayment() != null) {
                this.paySystem = orderResponse.getAutoPayment().getPaySystem();
            }
            this.usePenalty = orderResponse.isUsePenalty();
            this.sourceTimeCalculatedByRoute = orderResponse.isSourceTimeCalculatedByRoute();
            this.orderOwnership = orderResponse.getOrderOwnership();
            // Employee id and name are copied only when present, keeping the -1 id and null name
            // that make `isOrderOwner` return true.
            if ((orderResponse.getEmployeeId()) != null)
                this.employeeId = orderResponse.getEmployeeId();
            if ((orderResponse.getEmployeeName()) != null)
                this.employeeName = orderResponse.getEmployeeName();
            this.customer = orderResponse.getCustomer();
            this.ordersCount = orderResponse.getOrdersCount();
            this.isPrize = orderResponse.isPrize();
            this.passenger = orderResponse.getPassenger();
            this.auction = orderResponse.isAuction();
            this.auctionDrivers = orderResponse.getAuctionDrivers();
            this.freeWaitingTime = orderResponse.getFreeWaitingTime();
            this.waitingMinuteCost = orderResponse.getWaitingMinuteCost();
            this.waitingStartTime = orderResponse.getWaitingStartTime();
            this.canBeCombined = orderResponse.isCanBeCombined();
            this.partOfCombined = orderResponse.isPartOfCombined();
            this.routeToCombinedOrderSourceAddresses = orderResponse.getRouteToCombinedOrderSourceAddresses();
            this.combinedOrderSourceAddressesPoints = orderResponse.getCombinedOrderSourceAddressesPoints();
            this.routeToDestAddress = orderResponse.getRouteToDestAddress();
            this.combinedOrderDestAddressesPoints = orderResponse.getCombinedOrderDestAddressesPoints();
            this.fiscalOperations = orderResponse.getFiscalOperations();
            this.durationMinutes = orderResponse.getDurationMinutes();
            this.auctionDefaultCost = orderResponse.getAuctionDefaultDost();
            this.spOrdersCount = orderResponse.getSpOrdersCount();
            this.clientCanCancelOrder = orderResponse.isClientCanCancelOrder();
            this.hasPropertyClientCanCancelOrder = orderResponse.isHasPropertyClientCanCancelOrder();
            this.routeToSourceAddressDistance = orderResponse.getRouteToSourceAddressDistance();
            this.routeToDestAddressDistance = orderResponse.getRouteToDestAddressDistance();
            this.clientsMessagesCount = orderResponse.getClientsMessagesCount();
            this.isSharing = orderResponse.isSharing();
        }
    }

    /**
     * Returns the stored list itself, so changes a caller makes affect this order. A null field
     * yields a new empty list on each call, and that list is not stored.
     */
    public List<AddressAfterCreating> getAddresses() {
        if (addresses != null) {
            return addresses;
        } else {
            return new ArrayList<>();
        }
    }

    public int getAddressesCount() {
        return addresses != null ? addresses.size() : 0;
    }

    public void setAddresses(List<AddressAfterCreating> addresses) {
        this.addresses = addresses;
    }

    public List<AddressBeforeCreating> getClientAddresses() {
        return clientAddresses;
    }

    public void setClientAddresses(List<AddressBeforeCreating> clientAddresses) {
        this.clientAddresses = clientAddresses;
    }

    public void setAssignedCrew(CrewInfo assignedCrew) {
        this.assignedCrew = assignedCrew;
    }

    public void setSpecifiedLocation(Location specifiedLocation) {
        this.specifiedLocation = specifiedLocation;
    }

    public Location getSpecifiedLocation() {
        return specifiedLocation;
    }

    /**
     * Writes the `state` field despite the method name; every state check reads the value set
     * here.
     */
    public void setStage(String stage) {
        this.state = stage;
    }

    public String getState() {
        return state;
    }

    public void setCorrectedLocation(Location location) {
        this.correctedLocation = location;

    }

    public Location getCorrectedLocation() {
        return correctedLocation;
    }

    public Date getCorrectedOrderCreateTime() {
        return correctedOrderCreateTime;
    }

    public void setCorrectedOrderCreateTime(Date correctedOrderCreateTime) {
        this.correctedOrderCreateTime = correctedOrderCreateTime;
    }

    public long getOrderId() {
        return orderId;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public void setGeoCircle(GeoCircle geoCircle) {
        this.geoCircle = geoCircle;
    }

    public GeoCircle getGeoCircle() {
        return geoCircle;
    }

    public CrewInfo getCrew() {
        return assignedCrew;
    }

    public boolean isNeedToGetOrderTrack() {
        return needToGetOrderTrack;
    }

    public long getTripTime() {
        return tripTime;
    }

    public double getTripDistance() {
        return tripDistance;
    }

    public void setNeedToGetOrderTrack(boolean needToGetOrderTrack) {
        this.needToGetOrderTrack = needToGetOrderTrack;
    }

    public String getSourceTime() {
        return sourceTime;
    }

    public String getCreateTime() {
        return createTime;
    }

    /**
     * Создание даты отправки приказа для отображения пользователю в формате зависящем от его интерфейса
     */
    public String getSourceTimeInPrettyFormat() {
        // Parses the compact server time, converts it to local time, then formats the date and the
        // time with the device's user-chosen formats from `android.text.format.DateFormat`. It
        // returns null when parsing fails.
        SimpleDateFormat orderDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        Date sourceTime;
        try {
            // The string holds server time. Without `toLocalTime` the shown time would be off by
            // the offset between server and device zones.
            sourceTime = OrderTimeManager.getInstance().toLocalTime(orderDateFormat.parse(this.sourceTime));
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
        String date = DateFormat.getDateFormat(ObsavanApplication.instance()).format(sourceTime);
        String time = DateFormat.getTimeFormat(ObsavanApplication.instance()).format(sourceTime);
        return date + DATE_TIME_DIVIDER + time;
    }

    public boolean isCrewAssigned() {
        return assignedCrew != null;
    }

    public boolean isPrior() {
        return isPrior;
    }

    public void setPartOfCombined(boolean partOfCombined) {
        this.partOfCombined = partOfCombined;
    }

    public boolean isPartOfCombined() {
        return partOfCombined;
    }

    public void setCanBeCombined(boolean canBeCombined) {
        this.canBeCombined = canBeCombined;
    }

    /**
     * Also reports true for an order that is already part of a combined one, even when its own
     * `canBeCombined` flag is false.
     */
    public boolean isCanBeCombined() {
        return canBeCombined || partOfCombined;
    }

    public String getSourceTimeIso() {
        return sourceTimeIso;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public String getClientName() {
        return clientName;
    }

    public String getClientType() {
        return clientType;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public void setClientId(int clientId) {
        this.clientId = clientId;
    }

    public int getClientId() {
        return clientId;
    }

    /**
     * Looks up the client only for positive ids; an id of 0, for example from a null response,
     * returns null without calling the manager.
     */
    public ClientInfo getClientFromOrder() {
        if (clientId > 0) {
            return ClientInfoManager.getInstance().findClientById(clientId);
        }
        return null;
    }

    public int getCrewGroupId() {
        return crewGroup;
    }

    public double getTotalSum() {
        return totalSum;
    }

    public boolean isUseCashless() {
        return useCashless;
    }

    public double getRouteToDestAddressDistance() {
        return routeToDestAddressDistance;
    }

    public double getRouteToSourceAddressDistance() {
        return routeToSourceAddressDistance;
    }

    @Override
    public String getFlightNumber() {
        return flightNumber;
    }

    @Override
    public void setFlightNumber(String flightNumber) {
        this.flightNumber = flightNumber;
    }

    public Feedback getFeedback() {
        return feedback;
    }

    public MapGeoPosition[] getTrack() {
        return track;
    }

    public void setTrack(MapGeoPosition[] track) {
        this.track = track;
    }

    public List<Requirement> getFinishOrderAnswersAttrs() {
        return finishOrderAnswersAttrs;
    }

    public void setFinishOrderAnswersAttrs(List<Requirement> requirements) {
        this.finishOrderAnswersAttrs = requirements;
    }

    public List<RequirementState> getRequirements() {
        return requirements;
    }

    public String getComment() {
        return comment;
    }

    public String getAbortReason() {
        return abortReason;
    }

    @Override
    public AddressAfterCreating getDepartureAddress() {
        // Null when the list is null or empty; otherwise element 0, even for a one-address order.
        return addresses != null && !addresses.isEmpty() ? addresses.get(DEPARTURE_ADDRESS_INDEX) : null;
    }

    @Override
    public AddressAfterCreating getDestinationAddress() {
        // Requires at least two addresses, so a one-address order has a departure but no
        // destination. With three addresses, element 2 is returned.
        return addresses != null && addresses.size() > 1 ? addresses.get(addresses.size() - 1) : null;
    }

    @NonNull
    public List<AddressAfterCreating> getStopsAddress() {
        ArrayList<AddressAfterCreating> stopsAddresses = new ArrayList<>();
        if (addresses != null && addresses.size() > 2) {
            int indexOfLastAddress = addresses.size() - 1;
            for (int i = DEPARTURE_ADDRESS_INDEX + 1; i < indexOfLastAddress; i++)
                stopsAddresses.add(addresses.get(i));
        }
        return stopsAddresses;
    }

    public boolean isObsavanOrder() {
        return isObsavanOrder;
    }

    public String getVtmKey() {
        return vtmKey;
    }

    public String getTimeLeftBeforeArrivalInQueue() {
        if (!TextUtils.isEmpty(sourceTime)) {
            // The source time is on the server clock, so "now" is first converted to server time
            // before subtracting, which keeps both operands on one clock.
            long timeLeftBeforeArrival = DateTimeHelper.parseCompactDateOrNow(sourceTime).getTime() -
                    OrderTimeManager
                            .getInstance()
                            .toServerTime(new Date())
                            .getTime();
            // Anything over one minute is shown as whole minutes, truncated by `toMinutes`: 150
            // 000 ms gives 2. Exactly one minute, less, or a time already past shows the "now"
            // text.
            if (timeLeftBeforeArrival > TimeUnit.MINUTES.toMillis(1)) {
                return ObsavanApplication.instance().getString(
                        R.string.time_minutes_approximately,
                        TimeUnit.MILLISECONDS.toMinutes(timeLeftBeforeArrival));
            } else
                return ObsavanApplication.instance().getString(R.string.available_crews_time_to_arrive_now_2);
        }
        return null;
    }

    /**
     * Works like `getTimeLeftBeforeArrivalInQueue` but counts down to
     * `timeThatDriverSetAsArrival`, and returns null when that string is null or empty.
     */
    public String getTimeLeftBeforeArrival() {
        if (!TextUtils.isEmpty(timeThatDriverSetAsArrival)) {
            long timeLeftBeforeArrival = DateTimeHelper.parseCompactDateOrNow(timeThatDriverSetAsArrival).getTime() -
                    OrderTimeManager
                            .getInstance()
                            .toServerTime(new Date())
                            .getTime();
            if (timeLeftBeforeArrival > TimeUnit.MINUTES.toMillis(1)) {
                return ObsavanApplication.instance().getString(
                        R.string.time_minutes_approximately,
                        TimeUnit.MILLISECONDS.toMinutes(timeLeftBeforeArrival));
            } else
                return ObsavanApplication.instance().getString(R.string.available_crews_time_to_arrive_now_2);
        }
        return null;
    }

    /**
     * Has no empty-string guard and uses a strict comparison. It is true only when fewer than 60
     * 000 ms remain, including any time already passed; at exactly 60 000 ms it is false.
     */
    public boolean isTimeLeftBeforeArrivalLessThenMinute() {
        return DateTimeHelper.parseCompactDateOrNow(timeThatDriverSetAsArrival).getTime() -
                OrderTimeManager
                        .getInstance()
                        .toServerTime(new Date())
                        .getTime() < TimeUnit.MINUTES.toMillis(1);
    }

    public String getTimeThatDriverSetAsArrival() {
        return timeThatDriverSetAsArrival;
    }

    public String getStateDesc() {
        // A switch on a null String would throw, so a null state is mapped to `new` first. States
        // with no case, `moving_to_source_address` and `waiting_hold`, fall through to the `new`
        // description after the switch.
        switch (state == null ? ORDER_STATE_NEW : state) {
            case ORDER_STATE_NEW:
                return ObsavanApplication.instance().getString(R.string.order_state_new_desc);

            case ORDER_STATE_CREW_ASSIGNED:
                return ObsavanApplication.instance().getString(R.string.available_crews_time_to_arrive_now_2);

            case ORDER_STATE_CREW_IN_QUEUE:
                return ObsavanApplication.instance().getString(R.string.order_in_queue);

            case ORDER_STATE_CREW_AT_PLACE:
                return ObsavanApplication.instance().getString(
                        R.string.available_crews_status_crew_arrived_to_departure_address);

            case ORDER_STATE_CLIENT_INSIDE:
                return ObsavanApplication.instance().getString(R.string.available_crews_status_on_the_way);

            // `calc_completed` and `pay_type_defined` show the same description text.
            case ORDER_STATE_CALC_COMPLETED:
                return ObsavanApplication.instance().getString(R.string.order_state_pay_type_defined_desc);

            case ORDER_STATE_PAY_TYPE_DEFINED:
                return ObsavanApplication.instance().getString(R.string.order_state_pay_type_defined_desc);

            case ORDER_STATE_FINISHED:
                return ObsavanApplication.instance().getString(R.string.order_state_finished_desc);

            case ORDER_STATE_ABORTED:
                return ObsavanApplication.instance().getString(R.string.finish_order_cancelled_warning_msg);

            case ORDER_STATE_WAITING_CONFIRM:
                return ObsavanApplication.instance().getString(R.string.available_crews_status_checking_availability);

            case ORDER_STATE_DRIVER_REFUSED:
                return ObsavanApplication.instance().getString(R.string.order_state_driver_refused_desc);
        }
        return ObsavanApplication.instance().getString(R.string.order_state_new_desc);
    }

    @Override
    public Order.Type getType() {
        return Order.Type.CREATED;
    }

    /**
     * Each of these static helpers builds a new unmodifiable list on every call, from an anonymous
     * `ArrayList` subclass. Callers test membership of `state`, and any attempt to modify the list
     * throws `UnsupportedOperationException`.
     */
    public static List<String> isFinishedOrder() {
        return Collections.unmodifiableList(
                new ArrayList<String>() {{
                    add(ORDER_STATE_PAY_TYPE_DEFINED);
                    add(ORDER_STATE_FINISHED);
                }}
        );
    }

    /**
     * Covers states from crew arrival onward plus the terminal `aborted` and `driver_refused`. The
     * `new`, queue, assigned, moving and waiting states are not in it.
     */
    public static List<String> isCrewReachedDeparturePoint() {
        return Collections.unmodifiableList(
                new ArrayList<String>() {{
                    add(ORDER_STATE_CREW_AT_PLACE);
                    add(ORDER_STATE_CLIENT_INSIDE);
                    add(ORDER_STATE_CALC_COMPLETED);
                    add(ORDER_STATE_PAY_TYPE_DEFINED);
                    add(ORDER_STATE_FINISHED);
                    add(ORDER_STATE_ABORTED);
                    add(ORDER_STATE_DRIVER_REFUSED);
                }}
        );
    }

    /**
     * Contains the same three states that `isOrderEnds` checks on an instance.
     */
    public static List<String> isSimpleSpTrOrderFinished() {
        return Collections.unmodifiableList(
                new ArrayList<String>() {{

                    add(ORDER_STATE_CALC_COMPLETED);
                    add(ORDER_STATE_PAY_TYPE_DEFINED);
                    add(ORDER_STATE_FINISHED);
                }}
        );
    }

    /**
     * Unlike `canUserCancelOrderStrict`, this group also allows cancelling once the crew is at the
     * place.
     */
    public static List<String> userCanCancelOrderStates() {
        return Collections.unmodifiableList(
                new ArrayList<String>() {{
                    add(ORDER_STATE_NEW);
                    add(ORDER_STATE_CREW_IN_QUEUE);
                    add(ORDER_STATE_CREW_ASSIGNED);
                    add(ORDER_STATE_CREW_AT_PLACE);
                    add(ORDER_STATE_WAITING_CONFIRM);
                    add(ORDER_STATE_DRIVER_REFUSED);
                }}
        );
    }

    /**
     * Allows opening details from `new` through `pay_type_defined`, including moving to the
     * source. `finished`, `aborted`, `driver_refused` and both waiting states are absent.
     */
    public static List<String> canUserOpenOrderDetail() {
        return Collections.unmodifiableList(
                new ArrayList<String>() {{

                    add(ORDER_STATE_NEW);
                    add(ORDER_STATE_CREW_ASSIGNED);
                    add(ORDER_STATE_CREW_IN_QUEUE);
                    add(ORDER_STATE_CREW_AT_PLACE);
                    add(ORDER_STATE_CLIENT_INSIDE);
                    add(ORDER_STATE_CALC_COMPLETED);
                    add(ORDER_STATE_MOVING_TO_SOURCE);
                    add(ORDER_STATE_PAY_TYPE_DEFINED);
                }}
        );
    }

    /**
     * Editing stops once the client is inside and the trip moves on to calculation or payment.
     */
    public static List<String> canUserEditOrder() {
        return Collections.unmodifiableList(
                new ArrayList<String>() {{
                    add(ORDER_STATE_NEW);
                    add(ORDER_STATE_CREW_ASSIGNED);
                    add(ORDER_STATE_CREW_IN_QUEUE);
                    add(ORDER_STATE_CREW_AT_PLACE);
                    add(ORDER_STATE_MOVING_TO_SOURCE);
                    add(ORDER_STATE_CLIENT_INSIDE);
                }}
        );
    }

    /**
     * Counts the order as having a driver from queue placement through `finished`. It is wider
     * than `crewAssigned`, which lists three states.
     */
    public static List<String> isOrderDriverAssigned() {
        return Collections.unmodifiableList(
                new ArrayList<String>() {{
                    add(ORDER_STATE_CREW_IN_QUEUE);
                    add(ORDER_STATE_CREW_ASSIGNED);
                    add(ORDER_STATE_MOVING_TO_SOURCE);
                    add(ORDER_STATE_CREW_AT_PLACE);
                    add(ORDER_STATE_CLIENT_INSIDE);
                    add(ORDER_STATE_CALC_COMPLETED);
                    add(ORDER_STATE_PAY_TYPE_DEFINED);
                    add(ORDER_STATE_FINISHED);
                }}
        );
    }

    /**
     * Chat is usable only while a crew is involved. `canShowChatButton` differs by also including
     * `new`.
     */
    public static List<String> userCanUseChatStates() {
        return Collections.unmodifiableList(
                new ArrayList<String>() {{
                    add(ORDER_STATE_CREW_ASSIGNED);
                    add(ORDER_STATE_CREW_AT_PLACE);
                    add(ORDER_STATE_MOVING_TO_SOURCE);
                    add(ORDER_STATE_CLIENT_INSIDE);
                    add(ORDER_STATE_CREW_IN_QUEUE);
                }}
        );
    }

    public static List<String> canUserEditOrderPoints() {
        return Collections.unmodifiableList(
                new ArrayList<String>() {{
                    add(ORDER_STATE_NEW);
                    add(ORDER_STATE_CREW_ASSIGNED);
                    add(ORDER_STATE_CREW_IN_QUEUE);
                    add(ORDER_STATE_CREW_AT_PLACE);
                    add(ORDER_STATE_CLIENT_INSIDE);
                    add(ORDER_STATE_MOVING_TO_SOURCE);
                }}
        );
    }

    /**
     * Drops `crew_at_place` from the cancel group, so cancelling is allowed only before the crew
     * arrives.
     */
    public static List<String> canUserCancelOrderStrict() {
        return Collections.unmodifiableList(
                new ArrayList<String>() {{
                    add(ORDER_STATE_NEW);
                    add(ORDER_STATE_CREW_IN_QUEUE);
                    add(ORDER_STATE_CREW_ASSIGNED);
                    add(ORDER_STATE_WAITING_CONFIRM);
                    add(ORDER_STATE_DRIVER_REFUSED);
                }}
        );
    }

    /**
     * The narrowest edit group: the crew type may change only while the order is `new` or in the
     * queue.
     */
    public static List<String> canUserEditCrewType() {
        return Collections.unmodifiableList(
                new ArrayList<String>() {{
                    add(ORDER_STATE_NEW);
                    add(ORDER_STATE_CREW_IN_QUEUE);
                }}
        );
    }

    /**
     * Payment edits are allowed from `new` up to `client_inside`; `calc_completed` and later
     * states are excluded.
     */
    public static List<String> canUserEditPayments() {
        return Collections.unmodifiableList(
                new ArrayList<String>() {{
                    add(ORDER_STATE_NEW);
                    add(ORDER_STATE_CREW_IN_QUEUE);
                    add(ORDER_STATE_CREW_ASSIGNED);
                    add(ORDER_STATE_CREW_AT_PLACE);
                    add(ORDER_STATE_MOVING_TO_SOURCE);
                    add(ORDER_STATE_CREW_AT_PLACE);
                    add(ORDER_STATE_CLIENT_INSIDE);
                }}
        );
    }

    public static List<String> canShowChatButton() {
        return Collections.unmodifiableList(
                new ArrayList<String>() {{
                    add(ORDER_STATE_NEW);
                    add(ORDER_STATE_CREW_ASSIGNED);
                    add(ORDER_STATE_CREW_IN_QUEUE);
                    add(ORDER_STATE_CREW_AT_PLACE);
                    add(ORDER_STATE_MOVING_TO_SOURCE);
                    add(ORDER_STATE_CLIENT_INSIDE);
                }}
        );
    }

    /**
     * Only the assigned, at-place and client-inside states; it excludes the queue and moving
     * states found in `isOrderDriverAssigned`.
     */
    public static List<String> crewAssigned() {
        return Collections.unmodifiableList(
                new ArrayList<String>() {{
                    add(ORDER_STATE_CREW_ASSIGNED);
                    add(ORDER_STATE_CREW_AT_PLACE);
                    add(ORDER_STATE_CLIENT_INSIDE);
                }}
        );
    }

    /**
     * True only for a `new` order that is not prior; a prior order in `new` is not in automatic
     * search.
     */
    public boolean isAutoSearchState() {
        return state != null && state.equals(ORDER_STATE_NEW) && !isPrior();
    }

    /**
     * Needs both the auction flag and the `new` state; once the state leaves `new`, the auction
     * mode ends even if the flag stays true.
     */
    public boolean isInAuctionMode() {
        return this.isAuction() && this.getState() != null && this.getState().equals(ORDER_STATE_NEW);
    }

    public boolean isOrderEnds() {
        return ORDER_STATE_CALC_COMPLETED.equals(state)
                || ORDER_STATE_PAY_TYPE_DEFINED.equals(state)
                || ORDER_STATE_FINISHED.equals(state);
    }

    public boolean isStateCancelled() {
        return ORDER_STATE_ABORTED.equals(state);
    }

    public boolean isStateFinished() {
        return ORDER_STATE_FINISHED.equals(state);
    }

    public boolean isStatePayTypeDefined() {
        return ORDER_STATE_PAY_TYPE_DEFINED.equals(state);
    }

    public boolean isStateCalcCompleted() {
        return ORDER_STATE_CALC_COMPLETED.equals(state);
    }

    /**
     * Ignores a null crew and ids already stored, so repeated refusals by one crew keep a single
     * entry.
     */
    public void saveRefusedCrew(CrewInfo crewInfo) {
        if (crewInfo != null && !refusedCrews.contains(crewInfo.getId()))
            refusedCrews.add(crewInfo.getId());
    }

    public boolean isCrewRefused(CrewInfo suggestedCrew) {
        if (suggestedCrew != null) {
            return refusedCrews.contains(suggestedCrew.getId());
        }
        return false;
    }

    public List<Integer> getRefusedList() {
        return refusedCrews;
    }

    /**
     * Copies the new ids into the existing list instead of keeping the caller's list, so later
     * caller edits do not affect this order. A null or empty argument just empties the list.
     */
    public void setRefusedList(List<Integer> newRefusedCrewIdsList) {
        if (refusedCrews == null) {
            refusedCrews = new ArrayList<>();
        } else {
            refusedCrews.clear();
        }

        if (newRefusedCrewIdsList != null && !newRefusedCrewIdsList.isEmpty()) {
            refusedCrews.addAll(newRefusedCrewIdsList);
        }
    }

    /**
     * Builds a new array on each call, without null points or points lacking coordinates. A null
     * field gives null, but a list whose points are all filtered out gives an empty array.
     */
    public MapGeoPosition[] getRouteToSourceAddress() {
        if (routeToSourceAddress != null) {
            List<MapGeoPosition> filteredRouteToSource = new ArrayList<>();
            for (MapGeoPosition geoPosition : routeToSourceAddress) {
                if (geoPosition != null && geoPosition.withCoordinates()) {
                    filteredRouteToSource.add(geoPosition);
                }
            }
            return filteredRouteToSource.toArray(new MapGeoPosition[filteredRouteToSource.size()]);
        } else
            return null;
    }

    public double getWaitingMinuteCost() {
        return waitingMinuteCost;
    }

    /**
     * The stored value is server time; the returned `Date` has been converted to local time, and a
     * null string yields null.
     */
    public Date getWaitingStartTimeInDateFormat() {
        if (waitingStartTime != null) {
            Date date = DateTimeHelper.parseCompactDateOrNow(waitingStartTime);
            return OrderTimeManager.getInstance().toLocalTime(date);
        } else return null;
    }

    /**
     * In the `new` state the crew field holds a proposed crew, so it is returned only then; in any
     * other state this returns null.
     */
    public CrewInfo getSuggestedCrew() {
        if (state != null && state.equalsIgnoreCase(ORDER_STATE_NEW)) {
            return assignedCrew;
        } else
            return null;

    }

    public boolean needToShowCrewOnNewState() {
        ApiVersion apiVersion = ApplicationProvider.getInstance().getApiVersion();
        // Servers below API version 1.12 never show a crew while the order is `new`.
        if (apiVersion.lessThen(new ApiVersion(1, 12)))
            return false;
        if (state == null) return false;
        if (state.isEmpty()) return false;
        if (!state.equalsIgnoreCase(ORDER_STATE_NEW))
            return false;
        // Besides the `new` state, it requires a prior order that already has a crew; a current
        // order in `new` never shows one.
        return isPrior && assignedCrew != null;
    }

    /**
     * Hides the crew in the `new` state unless `needToShowCrewOnNewState` allows it. Every other
     * state, null included, returns the field as is. `getCrew` returns it with no such check.
     */
    public CrewInfo getAssignedCrew() {
        if (state != null && state.equalsIgnoreCase(ORDER_STATE_NEW)) {
            if (needToShowCrewOnNewState()) {
                return assignedCrew;
            }
            return null;
        }
        return assignedCrew;
    }

    /**
     * Returns new `AddressAfterCreating` objects built from each non-empty entry, skipping null
     * entries. A null or empty source list gives null, while a list whose entries are all filtered
     * out gives an empty list.
     */
    public List<AddressAfterCreating> getNonEmptyAddresses() {
        if (addresses != null && !addresses.isEmpty()){
            List<AddressAfterCreating> addressesCopy = new ArrayList<>();
            for (AddressAfterCreating address: addresses) {
                if (address != null && address.isNotEmptyAddress())
                    addressesCopy.add(new AddressAfterCreating(address));
            }
            return addressesCopy;
        } else
            return null;
    }

    public void setRouteToSourceAddress(List<MapGeoPosition> routeToSourceAddress) {
        this.routeToSourceAddress = routeToSourceAddress;
    }

    public MapGeoPosition[] getRouteToDestAddress() {
        // Unlike `getRouteToSourceAddress`, an empty list here also returns null instead of an
        // empty array.
        if (!ArrayUtils.isNullOrEmpty(routeToDestAddress)) {
            List<MapGeoPosition> filteredRouteToDest = new ArrayList<>();
            for (MapGeoPosition geoPosition : routeToDestAddress) {
                if (geoPosition != null && geoPosition.withCoordinates())
                    filteredRouteToDest.add(geoPosition);
            }
            return filteredRouteToDest.toArray(new MapGeoPosition[filteredRouteToDest.size()]);
        } else
            return null;
    }

    public MapGeoPosition[] getRouteToCombinedOrderSourceAddresses() {
        // Filtered the same way as the destination route; null and empty lists both return null.
        if (!ArrayUtils.isNullOrEmpty(routeToCombinedOrderSourceAddresses)) {
            List<MapGeoPosition> filteredRouteToCombinedOrder = new ArrayList<>();
            for (MapGeoPosition geoPosition : routeToCombinedOrderSourceAddresses) {
                if (geoPosition != null && geoPosition.withCoordinates())
                    filteredRouteToCombinedOrder.add(geoPosition);
            }
            return filteredRouteToCombinedOrder.toArray(new MapGeoPosition[filteredRouteToCombinedOrder.size()]);
        } else
            return null;
    }

    public List<MapGeoPosition> getCombinedOrderSourceAddressesPoints() {
        return combinedOrderSourceAddressesPoints;
    }

    public List<MapGeoPosition> getCombinedOrderDestAddressesPoints() {
        return combinedOrderDestAddressesPoints;
    }

    /**
     * Places the route to the combined order's source addresses first and the route to this
     * order's source address after it. A missing part becomes an empty array, so with 3 and 5
     * valid points the result has 8. Each getter runs twice, building its filtered array each
     * time.
     */
    public MapGeoPosition[] getRouteToCombinedComboTrack() {
        MapGeoPosition[] routeToCombinedOrder = !ArrayUtils.isNullOrEmpty(getRouteToCombinedOrderSourceAddresses())
                ? getRouteToCombinedOrderSourceAddresses()
                : new MapGeoPosition[]{};

        MapGeoPosition[] routeToDestAddress = !ArrayUtils.isNullOrEmpty(getRouteToSourceAddress())
                ? getRouteToSourceAddress()
                : new MapGeoPosition[]{};

        return (MapGeoPosition[]) ArrayUtils.concatArrays(routeToCombinedOrder, routeToDestAddress);
    }

    public boolean isUseBankCard() {
        return useBankCard;
    }

    public void setAddressesChanged(boolean addressesChanged) {
        this.addressesChanged = addressesChanged;
    }

    public boolean isAddressesChanged() {
        return addressesChanged;
    }

    /**
     * Null or empty lists count as not recognized. Null entries are skipped, so [address with
     * coordinates, null] is true, and one address without coordinates makes it false.
     */
    public boolean isAllAddressesRecognized() {
        if (addresses != null && !addresses.isEmpty()) {
            for (AddressAfterCreating address : addresses) {
                if (address != null) {
                    if (!address.withCoordinates())
                        return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * A prior order counts as converted once the local now passes the source time minus
     * `priorToCurrentBeforeMinutes`. With a source time of 10:00 and 30 minutes, that happens
     * after 09:30 local. A null source time or a parse error, which is logged, gives false.
     */
    public boolean isPriorOrderConvertedToCurrent() {
        if (!isPrior)
            return false;

        try {
            SimpleDateFormat orderDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            if (this.getSourceTime() != null) {
                Date sourceTime = OrderTimeManager.getInstance().toLocalTime(orderDateFormat.parse(this.getSourceTime()));
                Calendar sourceCalendar = Calendar.getInstance();
                sourceCalendar.setTime(sourceTime);
                // The minus sign moves the calendar back, because the switch point comes before
                // the source time.
                sourceCalendar.add(Calendar.MINUTE, priorToCurrentBeforeMinutes * -1);
                Calendar currentCalendar = Calendar.getInstance();
                return currentCalendar.after(sourceCalendar);
            }
        } catch (ParseException e) {
            ErrorLogger.getInstance().logException(e);
        }

        return false;
    }

    public int getDurationMinutes() {
        return durationMinutes;
    }

    public boolean isClientInside() {
        return state != null && state.equals(ORDER_STATE_CLIENT_INSIDE);
    }

    public OrderForStateResponse.Ownership getOrderOwnership() {
        return orderOwnership;
    }

    public String getEmployeeName() {
        return employeeName;
    }

    public int getEmployeeId() {
        return employeeId;
    }

    public OrderCancelReason getOrderCancelReason() {
        return orderCancelReason;
    }

    public void setOrderCancelReason(OrderCancelReason orderCancelReason) {
        this.orderCancelReason = orderCancelReason;
    }

    /**
     * Current orders sort before prior ones. Two current orders are ordered by `createTime`, two
     * prior ones by `sourceTime`. Any parse failure or NullPointerException is logged and the pair
     * counts as equal (0), as does a prior pair whose other source time is null.
     */
    @Override
    public int compareTo(@NonNull CreatedOrder order) {

        if (!isPrior && order.isPrior()) {
            return -1;
        }
        if (isPrior && !order.isPrior()) {
            return 1;
        }

        SimpleDateFormat orderDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        // Both strings use the fixed-width `yyyyMMddHHmmss` pattern, so the parsed dates compare
        // in time order.
        try {
            if (!isPrior && !order.isPrior()) {
                Date currentCreateDate = orderDateFormat.parse(createTime);
                Date nextCreateDate = orderDateFormat.parse(order.getCreateTime());
                if (currentCreateDate != null) {
                    return currentCreateDate.compareTo(nextCreateDate);
                }
            }
            if (isPrior && order.isPrior()) {
                Date currentSourceDate = orderDateFormat.parse(sourceTime);
                if (order.getSourceTime() != null) {
                    Date nextSourceDate = orderDateFormat.parse(order.getSourceTime());
                    if (currentSourceDate != null) {
                        return currentSourceDate.compareTo(nextSourceDate);
                    }
                }
            }
        } catch (ParseException | NullPointerException e) {
            ErrorLogger.getInstance().logException(e);
        }
        return 0;
    }

    public String getCustomer() {
        return customer;
    }

    public OrdersHistoryItem.PaySystem getPaySystem() {
        return paySystem;
    }

    public void setPaySystem(OrdersHistoryItem.PaySystem paySystem) {
        this.paySystem = paySystem;
    }

    public boolean isUsePenalty() {
        return usePenalty;
    }

    public String getPassenger() {
        return passenger;
    }

    public String getPhoneToDial() {
        return phoneToDial;
    }

    public boolean isSourceTimeCalculatedByRoute() {
        return sourceTimeCalculatedByRoute;
    }

    public boolean isReallyPrior() {
        return isReallyPrior;
    }

    public ObsavanTimeZone getDepartureTimezone() {
        return departureTimezone;
    }

    public void setDepartureTimezone(ObsavanTimeZone departureTimezone) {
        this.departureTimezone = departureTimezone;
    }

    public List<CrewInfo> getAuctionDrivers() {
        return auctionDrivers;
    }

    public boolean isAuction() {
        return auction;
    }

    /**
     * This check and the next two compare against one enum constant each, and all three are false
     * when `paySystem` is null.
     */
    public boolean isSberPayUsed() {
        return paySystem != null && paySystem == OrdersHistoryItem.PaySystem.SBER_PAY;
    }

    public boolean isCardPayUsed() {
        return paySystem != null && paySystem == OrdersHistoryItem.PaySystem.CARD;
    }

    public boolean isGooglePayUsed() {
        return paySystem != null && paySystem == OrdersHistoryItem.PaySystem.GOOGLE_PAY;
    }

    public int getFreeWaitingTime() {
        return freeWaitingTime;
    }

    public void setReleasePoint(MapGeoPosition newPoint) {
        releasePoint = newPoint;
    }

    public MapGeoPosition getReleasePoint() {
        return releasePoint;
    }

    public boolean isReleasePointChanged() {
        return releasePointChanged;
    }

    public void setReleasePointChanged(boolean releasePointChanged) {
        this.releasePointChanged = releasePointChanged;
    }

    /**
     * Returns filtered points only when a route exists and either the order is in the queue or the
     * caller passes true. Otherwise it returns null, including when no route was set.
     */
    public MapGeoPosition[] getRouteToReleasePoint(boolean ignoreWaitForReleaseState) {
        if (routeToReleasePoint != null
                && (getState() != null && getState().equals(ORDER_STATE_CREW_IN_QUEUE)
                || ignoreWaitForReleaseState)) {
            List<MapGeoPosition> availableReleasePoints = new ArrayList<>();
            for (MapGeoPosition releasePoint : routeToReleasePoint) {
                if (releasePoint != null && releasePoint.withCoordinates())
                    availableReleasePoints.add(releasePoint);
            }
            return availableReleasePoints.toArray(new MapGeoPosition[availableReleasePoints.size()]);
        }
        return null;
    }

    public void setRouteToReleasePoint(List<MapGeoPosition> routeToReleasePoint) {
        this.routeToReleasePoint = routeToReleasePoint;
    }

    /**
     * True only when both the employee id and the name still hold their defaults, that is when the
     * response carried neither.
     */
    public boolean isOrderOwner() {
        return employeeId == EMPLOYEE_NOT_EXISTS && employeeName == null;
    }

    public boolean isCanChat() {
        return canChat;
    }

    /**
     * A null ownership counts as a normal order: this method and `isFamilyOwnerOrder` return
     * false, while `isNormalOrder` returns true.
     */
    public boolean isFamilyMemberOrder() {
        if (orderOwnership == null)
            return false;
        return orderOwnership == OrderForStateResponse.Ownership.FAMILY_MEMBER;
    }

    public boolean isNormalOrder() {
        if (orderOwnership == null)
            return true;
        return orderOwnership == OrderForStateResponse.Ownership.NORMAL;
    }

    public boolean isFamilyOwnerOrder() {
        if (orderOwnership == null)
            return false;
        return orderOwnership == OrderForStateResponse.Ownership.FAMILY_OWNER;
    }

    public int getSpOrdersCount() {
        return spOrdersCount;
    }

    public List<FinishOrderAnswer> getFinishOrderAnswers() {
        return finishOrderAnswers;
    }

    public void setFinishOrderAnswers(List<FinishOrderAnswer> finishOrderAnswers) {
        this.finishOrderAnswers = finishOrderAnswers;
    }

    public int getUnreadMessagesCount() {
        return unreadMessagesCount;
    }

    public List<OrderForStateResponse.ClientMessage> getClientsMessagesCount() {
        return clientsMessagesCount;
    }

    /**
     * Adds each client's unread count and skips null entries, so counts 2, null and 3 give 5; a
     * null or empty list gives 0.
     */
    public int getAllClientsMessageCount() {
        int result = 0;
        if (clientsMessagesCount != null && !clientsMessagesCount.isEmpty()) {
            for (OrderForStateResponse.ClientMessage clientMessage : clientsMessagesCount) {
                if (clientMessage != null) {
                    result += clientMessage.getUnreadMessagesCount();
                }
            }
        }
        return result;
    }

    public CrewTracksResponse getCrewTracks() {
        return crewTracks;
    }

    public long getMaxDriverReadMessageId() {
        return maxDriverReadMessageId;
    }

    public String getFinishTime() {
        return finishTime;
    }

    public void setFinishTime(String finishTime) {
        this.finishTime = finishTime;
    }

    public List<FiscalOperation> getFiscalOperations() {
        return fiscalOperations;
    }

    public int getOrdersCount() {
        return ordersCount;
    }

    public boolean isPrize() {
        return isPrize;
    }

    public double getAuctionDefaultCost() {
        return auctionDefaultCost;
    }

    public boolean isClientCanCancelOrder() {
        return clientCanCancelOrder;
    }

    public boolean isHasPropertyClientCanCancelOrder() {
        return hasPropertyClientCanCancelOrder;
    }

    public boolean isSharing() {
        return isSharing;
    }
}
