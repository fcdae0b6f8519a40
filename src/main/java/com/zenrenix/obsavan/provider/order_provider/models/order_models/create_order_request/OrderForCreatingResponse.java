/*
 * Gson-mapped reply to a create-order request: a numeric code plus an optional data payload. Each
 * predicate compares the code with a single known value and returns false when the code is null;
 * code 0 means the order was created. Data carries the new order id, a server message, the field
 * the server flagged and route info, and isRouteSuggest uses the route info to detect suggested
 * routes. The nested exceptions give callers typed ways to raise particular outcomes.
 */
package com.zenrenix.obsavan.provider.order_provider.models.order_models.create_order_request;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.RouteInfo;
import com.zenrenix.obsavan.utils.ArrayUtils;

@Keep
public class OrderForCreatingResponse {

    /**
     * No predicate here checks this value; callers can assign it through setCode.
     */
    public static final int NO_RESPONSE = -1;
    private static final int ORDER_SUCCESSFULLY_CREATED = 0;
    public static final int DRIVER_UNAVAILABLE_ERROR = 200;
    public static final int CAR_UNAVAILABLE_ERROR = 199;
    public static final int CREW_INTERSECTION_ERROR = 202;
    public static final int CAR_INTERSECTION_ERROR = 201;
    public static final int INSUFFICIENT_FUNDS = 122;
    public static final int HAS_NOT_RESERVATION_ERROR = 198;
    public static final int CREW_BUSY_ERROR = 134;
    public static final int CREW_IS_UNAVAILABLE = 112;
    public static final int ATTR_INCORRECT_VALUE_ERROR_CODE = 135;
    public static final int CREW_WITH_ID_NOT_FOUND = 106;
    public static final int NEGATIVE_BALANCE = 140;

    private static final int CLIENT_HAVE_NOT_SP_RIGHTS_ERROR = 123;
    private static final int INSUFFICIENT_DATA = 8;

    /**
     * Boxed so that a missing "code" key stays null. The predicates use null checks and equals, so
     * a null code never throws on unboxing.
     */
    @SerializedName("code")
    public Integer code;

    @SerializedName("data")
    public Data data;

    public boolean clientHaveNotBundleRightsError() {
        return null != code && code.equals(CLIENT_HAVE_NOT_SP_RIGHTS_ERROR);
    }

    /**
     * Returns an empty string rather than null when there is no data or no message.
     */
    public String getIncorrectAttrMessage() {
        return null != data && null != data.message ? data.message : "";
    }

    /**
     * Null both when data is absent and when the reply carried no order_id.
     */
    public Long getOrderId() {
        return null != data ? data.orderId : null;
    }

    public boolean hasNotReservationError() {
        return null != code && code.equals(HAS_NOT_RESERVATION_ERROR);
    }

    public boolean idCarIntersectionError() {
        return null != code && code.equals(CAR_INTERSECTION_ERROR);
    }

    public boolean idDriverUnavailableError() {
        return null != code && code.equals(DRIVER_UNAVAILABLE_ERROR);
    }

    public boolean isAttemptToCreateWithInsufficientData() {
        return null != code && code.equals(INSUFFICIENT_DATA);
    }

    public boolean isCarUnavailableError() {
        return null != code && code.equals(CAR_UNAVAILABLE_ERROR);
    }

    /**
     * Compared against a literal that has no named constant.
     */
    public boolean isClientInBlackList() {
        return null != code && code.equals(109);
    }

    public boolean isCrewBusyError() {
        return null != code && code.equals(CREW_BUSY_ERROR);
    }

    public boolean isCrewIntersectionError() {
        return null != code && code.equals(CREW_INTERSECTION_ERROR);
    }

    public boolean isCrewUnavailable() {
        return null != code && code.equals(CREW_IS_UNAVAILABLE);
    }

    public boolean isCrewWithIdNotFound() {
        return null != code && code.equals(CREW_WITH_ID_NOT_FOUND);
    }

    public boolean isIncorrectAttrValue() {
        return null != code && code.equals(ATTR_INCORRECT_VALUE_ERROR_CODE);
    }

    public boolean isInsufficientFunds() {
        return null != code && code.equals(INSUFFICIENT_FUNDS);
    }

    /**
     * Compared against a literal that has no named constant.
     */
    public boolean isMobileAppNotAvailable() {
        return null != code && code.equals(121);
    }

    public boolean isNegativeBalance() {
        return null != code && code.equals(NEGATIVE_BALANCE);
    }

    public boolean isOrderSuccessfullyCreated() {
        return null != code && code.equals(ORDER_SUCCESSFULLY_CREATED);
    }

    /**
     * Needs code 135, the same code as isIncorrectAttrValue, so every route-suggest reply also
     * counts as an incorrect-attribute reply. It is true only when route info is present and its
     * suggestion list is non-empty.
     */
    public boolean isRouteSuggest() {
        return null != code && code.equals(ATTR_INCORRECT_VALUE_ERROR_CODE)
            && null != data
            && null != Data.extractRouteInfo(data) && !ArrayUtils.isNullOrEmpty(Data.extractRouteInfo(data).getRouteSuggests());
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    /**
     * Maps the server's PascalCase field names. An unrecognized name deserializes to null under
     * Gson's default enum handling.
     */
    @Keep
    public enum ErrorSource {

        @SerializedName("SourceTime")
        SOURCE_TIME,

        @SerializedName("Attributes")
        ATTRIBUTES,

        @SerializedName("CrewGroup")
        CREW_GROUP,

        @SerializedName("Client")
        CLIENT,

        @SerializedName("SourceAddress")
        SOURCE_ADDRESS,

        @SerializedName("DestinationAddress")
        DESTINATION_ADDRESS,
    }

    @Keep
    public static class Data {

        @SerializedName("order_id")
        public Long orderId;

        /**
         * Reads as false when the key is missing.
         */
        @SerializedName("can_create_order")
        public boolean canCreateOrder;

        @SerializedName("message")
        public String message;

        @SerializedName("incorrect_field")
        public ErrorSource errorSource;

        @SerializedName("route_info")
        private RouteInfo routeInfo;

        /**
         * Dereferences data directly, so callers must check data for null first, as isRouteSuggest
         * does.
         */
        public static RouteInfo extractRouteInfo(Data data) {
            return data.routeInfo;
        }

        public RouteInfo getRouteInfo() {
            return routeInfo;
        }
    }

    @Keep
    public static final class IncorrectAttrException extends Exception {

        /**
         * Stays null when the exception is built with the message-only constructor.
         */
        Data data = null;

        public IncorrectAttrException(String message) {
            super(message);
        }

        public IncorrectAttrException(String message, Data data) {
            super(message);
            this.data = data;
        }

        public Data getData() {
            return data;
        }
    }

    @Keep
    public static final class InsufficientFundsException extends Exception {
    }

    @Keep
    public static final class DriverBusyException extends Exception {
    }

}
