/*
 * Supplies request names and HTTP header names and values for the client's server API, and almost
 * all of them come from a bundled native library rather than from Java. Only the User-Agent header
 * name and the User-Agent value are built in Java. The static initializer loads the library the
 * first time the class is used, and every native accessor depends on that load having succeeded.
 * Callers combine header-name accessors with the matching value accessors themselves.
 */
package com.zenrenix.obsavan.api.zenrenix.helpers;

import java.util.Locale;

/**
 * Abstract only so it cannot be instantiated; every member is static and is reached through the
 * class name.
 */
public abstract class ObsavanApiParamsKeeper {

    static {
        // Runs once, when the class is first initialized, and loads libnative-lib.so; if loading
        // throws, the class cannot be initialized, so even the plain Java methods below become
        // unusable.
        System.loadLibrary("native-lib");
    }

    /**
     * Only the header name is returned here; the value to send under it comes from buildUserAgent.
     */
    public static String getUserAgentHeader() {
        return "User-Agent";
    }

    public static String buildUserAgent(String appVersion, String deviceBrand, String deviceModel, String osVersion, float scale) {
        // Locale.US keeps the decimal point a dot whatever the device language, and %.02f gives
        // two decimals, so a scale of 3.0f is written as Scale/3.00.
        return String.format(Locale.US, "TMTaxiCaller/%s (%s %s; Android %s; Scale/%.02f)", appVersion, deviceBrand, deviceModel, osVersion, scale);
    }

    /**
     * Each native method binds to a function in the loaded library by its class, name and
     * signature, so moving the class or renaming a method breaks the binding and the first call
     * throws UnsatisfiedLinkError. The returned text is produced only in native code; this class
     * adds no fallback or caching.
     */
    public static native String getServerTimeRequest();

    public static native String getAddressesInRadiusRequest();

    public static native String createRoadEventRequest();

    public static native String getRoadEventsRequest();

    public static native String getRoadEventTypesRequest();

    public static native String optionsRequest();

    public static native String getNewAddressesRequest();

    public static native String createNewAddressRequest();

    public static native String updateNewAddressRequest();

    public static native String deleteNewAddressRequest();

    public static native String getEntrancePointsRequest();

    public static native String getOrderCancelReasonsRequest();

    public static native String cancelOrderRequest();

    public static native String getClientInfoRequest();

    public static native String getClientPromoCodesRequest();

    public static native String updateClientInfoRequest();

    public static native String connectClientAndDriverRequest();

    public static native String connectClientAndDispatcherRequest();

    public static native String getChangeEmployeeRequest();

    public static native String getNewsRequest();

    public static native String getAddressesLikeRequest();

    public static native String updateOrderRequest();

    public static native String calcOrderCostRequest();

    public static native String getMyOrdersRequest();

    public static native String getOrdersHistoryRequest();

    public static native String getMyOrdersDatesRequest();

    public static native String deleteOrderFromHistoryRequest();

    /**
     * The header accessors are matched to their values only by name: requestAlgHeader with
     * requestAlgHeaderValue, platformIdHeader with platformIdHeaderValue, and clientTypeIdHeader
     * with clientTypeObsavanValue.
     */
    public static native String keyHeader();

    public static native String requestAlgHeader();

    public static native String requestAlgHeaderValue();

    /**
     * groupKeyHeader, like keyHeader and requestKeyHeader, has no matching value accessor in this
     * class.
     */
    public static native String groupKeyHeader();

    public static native String getAuthorizationRequest();

    public static native String getCheckAuthRequest();

    public static native String getStartAuthRequest();

    public static native String checkCodeRequest();

    public static native String getFastAuthRequest();

    public static native String getFinishAuthRequest();

    public static native String getOptionsRequest();

    /**
     * appOsVersionHeader, appVersionHeader and applicationIdHeader return names only; the version
     * and application id values must be supplied by callers.
     */
    public static native String appOsVersionHeader();

    public static native String appVersionHeader();

    public static native String applicationIdHeader();

    public static native String clientTypeIdHeader();

    public static native String clientTypeObsavanValue();

    public static native String getTaxiInfoRequest();

    public static native String getCancelOrderPenaltyRequest();

    public static native String getUserAgreementsRequest();

    public static native String getAcceptUserAgreementsRequest();

    public static native String feedBackPhotoRequest();

    public static native String feedBackRequest();

    public static native String getSetPushTokenStatusRequest();

    public static native String getNewsVersionRequest();

    public static native String getChatMessagesByOrderRequest();

    public static native String getChatMessagesFromOperatorRequest();

    public static native String getCreateOrderRequest();

    public static native String getFactOrderRouteRequest();

    public static native String getOrderStateRequest();

    public static native String clientIsComingRequest();

    public static native String clientStartOrderRequest();

    public static native String clientFinishOrderRequest();

    public static native String getCarPhotoRequest();

    public static native String getFeedBackPhotoRequest();

    public static native String getDriverPhotoRequest();

    public static native String getClientPhotoRequest();

    public static native String sendClientPhotoRequest();

    public static native String getAccountOperationsHistoryRequest();

    /**
     * requestIdHeader, platformSessionIdHeader and deviceIdHeader have no value accessor here
     * either, so their values come from the caller.
     */
    public static native String requestIdHeader();

    public static native String platformIdHeader();

    public static native String platformIdHeaderValue();

    public static native String platformSessionIdHeader();

    public static native String deviceIdHeader();

    public static native String setOrderPaymentDetailsRequest();

    public static native String createInvoiceForPaymentRequest();

    public static native String acceptAuctionRequest();

    public static native String cancelAuctionRequest();

    public static native String getCardsRequest();

    public static native String sendChatMessageByOrderRequest();

    public static native String sendChatMessageToOperatorRequest();

    public static native String setReadChatMessageIdRequest();

    public static native String getRouteStops();

    public static native String getRoutes();

    public static native String getRequirementsRequest();

    public static native String getGroupRequest();

    public static native String platformRequestNumber();

    public static native String requestKeyHeader();

    public static native String getCreateAlarmRequest();

    public static native String geocoderSearchMethod();

    public static native String startPasswordRecoveryRequest();

    public static native String finishPasswordRecoveryRequest();

    public static native String getFinishAuthorizeCardRequest();

    public static native String getFinishSharingOrderRequest();

    public static native String getSharingCarsRequest();

    public static native String getSharingParkingsRequest();

    public static native String createOrderBundleRequest();

    public static native String cancelOrderBundleRequest();

    public static native String getOrderBundlesRequest();

    public static native String getOrdersByBundleRequest();

    public static native String getOrderBundlesHistoryRequest();

    public static native String getClientAgreementRequest();

    public static native String setFamilyAccountOptionsRequest();

    public static native String getDeleteAccountRequest();

    public static native String getCrewsCoordsRequest();

    public static native String getCrewsTracksRequest();

    public static native String getOptimalCrewsRequest();

    public static native String setCrewRequest();

    public static native String getCrewGroupsRequest();

    public static native String getRoutesVersion();

    public static native String findVehiclesForOrderBundleRequest();

    public static native String getOrderBundleTypesRequest();

    public static native String getPollsRequest();

    public static native String getPollAnswerRequest();

    public static native String getAchievementsRequest();

    public static native String getAchievementHistoryRequest();

    public static native String getWorkCalendarDayTypes();

    /**
     * Adding an accessor needs both a declaration here and a matching function in the native
     * library; a declaration alone compiles but fails at its first call.
     */
    public static native String getOrderFrameUrlRequest();
}
