/*
 * Stand-in for the app's native library "native-lib", which is not in the tree. The Java classes
 * that load it (ObsavanApiParamsKeeper, CacheableTileProvider, PaymentHelper, YandexLocatorHelper,
 * GoogleMapView, SystemUtils, AuthHelper) read request paths, header names and a few other values
 * from it. Those values are unknown here: each String method that something calls answers with its
 * own method name as an opaque key (the server stand-in under stubs/server routes by these keys),
 * and the boolean one answers false. Symbols are the default JNI names (Java_<pkg>_<Class>_<method>,
 * "_" in a package name written as "_1"). Built by build/native-stub.sh.
 */
#include <jni.h>

#define KEY(prefix, name) \
    JNIEXPORT jstring JNICALL prefix##_##name(JNIEnv *env, jobject self) { \
        (void) self; return (*env)->NewStringUTF(env, #name); }

#define KEEPER Java_com_zenrenix_obsavan_api_zenrenix_helpers_ObsavanApiParamsKeeper
#define TILES Java_com_zenrenix_obsavan_provider_cacheable_1tile_1provider_CacheableTileProvider
#define PAYMENT Java_com_zenrenix_obsavan_provider_payment_1provider_internal_helpers_PaymentHelper
#define LOCATOR Java_com_zenrenix_obsavan_provider_location_1provider_internal_YandexLocatorHelper
#define GMAP Java_com_zenrenix_obsavan_view_view_map_maps_GoogleMapView
#define SYSTEM Java_com_zenrenix_obsavan_utils_SystemUtils

/* Expands KEY(prefix, name) with the macro arguments expanded first. */
#define K(prefix, name) KEY2(prefix, name)
#define KEY2(prefix, name) KEY(prefix, name)

K(KEEPER, getServerTimeRequest)
K(KEEPER, getAddressesInRadiusRequest)
K(KEEPER, createRoadEventRequest)
K(KEEPER, getRoadEventsRequest)
K(KEEPER, getRoadEventTypesRequest)
K(KEEPER, optionsRequest)
K(KEEPER, getNewAddressesRequest)
K(KEEPER, createNewAddressRequest)
K(KEEPER, updateNewAddressRequest)
K(KEEPER, deleteNewAddressRequest)
K(KEEPER, getEntrancePointsRequest)
K(KEEPER, getOrderCancelReasonsRequest)
K(KEEPER, cancelOrderRequest)
K(KEEPER, getClientInfoRequest)
K(KEEPER, getClientPromoCodesRequest)
K(KEEPER, updateClientInfoRequest)
K(KEEPER, connectClientAndDriverRequest)
K(KEEPER, connectClientAndDispatcherRequest)
K(KEEPER, getChangeEmployeeRequest)
K(KEEPER, getNewsRequest)
K(KEEPER, getAddressesLikeRequest)
K(KEEPER, updateOrderRequest)
K(KEEPER, calcOrderCostRequest)
K(KEEPER, getMyOrdersRequest)
K(KEEPER, getOrdersHistoryRequest)
K(KEEPER, getMyOrdersDatesRequest)
K(KEEPER, deleteOrderFromHistoryRequest)
K(KEEPER, keyHeader)
K(KEEPER, requestAlgHeader)
K(KEEPER, requestAlgHeaderValue)
K(KEEPER, groupKeyHeader)
K(KEEPER, getCheckAuthRequest)
K(KEEPER, getStartAuthRequest)
K(KEEPER, checkCodeRequest)
K(KEEPER, getFastAuthRequest)
K(KEEPER, getFinishAuthRequest)
K(KEEPER, getOptionsRequest)
K(KEEPER, getTaxiInfoRequest)
K(KEEPER, getCancelOrderPenaltyRequest)
K(KEEPER, getCardsRequest)
K(KEEPER, getFinishAuthorizeCardRequest)
K(KEEPER, getUserAgreementsRequest)
K(KEEPER, getAcceptUserAgreementsRequest)
K(KEEPER, feedBackPhotoRequest)
K(KEEPER, feedBackRequest)
K(KEEPER, getSetPushTokenStatusRequest)
K(KEEPER, getNewsVersionRequest)
K(KEEPER, getChatMessagesByOrderRequest)
K(KEEPER, getChatMessagesFromOperatorRequest)
K(KEEPER, getCreateOrderRequest)
K(KEEPER, getFactOrderRouteRequest)
K(KEEPER, getOrderStateRequest)
K(KEEPER, clientIsComingRequest)
K(KEEPER, clientStartOrderRequest)
K(KEEPER, clientFinishOrderRequest)
K(KEEPER, getCarPhotoRequest)
K(KEEPER, getFeedBackPhotoRequest)
K(KEEPER, getDriverPhotoRequest)
K(KEEPER, getClientPhotoRequest)
K(KEEPER, sendClientPhotoRequest)
K(KEEPER, getAccountOperationsHistoryRequest)
K(KEEPER, setOrderPaymentDetailsRequest)
K(KEEPER, createInvoiceForPaymentRequest)
K(KEEPER, acceptAuctionRequest)
K(KEEPER, cancelAuctionRequest)
K(KEEPER, sendChatMessageByOrderRequest)
K(KEEPER, sendChatMessageToOperatorRequest)
K(KEEPER, setReadChatMessageIdRequest)
K(KEEPER, getRouteStops)
K(KEEPER, getRoutes)
K(KEEPER, getRequirementsRequest)
K(KEEPER, getGroupRequest)
K(KEEPER, getCreateAlarmRequest)
K(KEEPER, geocoderSearchMethod)
K(KEEPER, startPasswordRecoveryRequest)
K(KEEPER, finishPasswordRecoveryRequest)
K(KEEPER, getFinishSharingOrderRequest)
K(KEEPER, getSharingCarsRequest)
K(KEEPER, getSharingParkingsRequest)
K(KEEPER, createOrderBundleRequest)
K(KEEPER, cancelOrderBundleRequest)
K(KEEPER, getOrderBundlesRequest)
K(KEEPER, getOrdersByBundleRequest)
K(KEEPER, getOrderBundlesHistoryRequest)
K(KEEPER, getClientAgreementRequest)
K(KEEPER, setFamilyAccountOptionsRequest)
K(KEEPER, getDeleteAccountRequest)
K(KEEPER, getCrewsCoordsRequest)
K(KEEPER, getCrewsTracksRequest)
K(KEEPER, getOptimalCrewsRequest)
K(KEEPER, setCrewRequest)
K(KEEPER, getCrewGroupsRequest)
K(KEEPER, getRoutesVersion)
K(KEEPER, findVehiclesForOrderBundleRequest)
K(KEEPER, getOrderBundleTypesRequest)
K(KEEPER, getPollsRequest)
K(KEEPER, getPollAnswerRequest)
K(KEEPER, getAchievementsRequest)
K(KEEPER, getAchievementHistoryRequest)
K(KEEPER, getWorkCalendarDayTypes)
K(KEEPER, getOrderFrameUrlRequest)

K(TILES, getAcceptHeader)
K(TILES, getAcceptLanguageHeader)
K(TILES, getCacheControlHeader)
K(TILES, getEncodingHeader)
K(TILES, getUserAgent)
K(PAYMENT, getUserAgent)
K(LOCATOR, getLocalhost)
K(GMAP, getCopyrights)
K(GMAP, getWatermark)
K(SYSTEM, getMiuiOpAutoStartAction)
K(SYSTEM, getMiuiAutoStartManagementClass)
K(SYSTEM, getMiuiPowerHideAction)
K(SYSTEM, getMiuiPowerSettingsClass)
K(SYSTEM, getMiuiSecurityCenter)

JNIEXPORT jboolean JNICALL
Java_com_zenrenix_obsavan_provider_auth_1provider_internal_data_1provider_AuthHelper_isWorkDone(
        JNIEnv *env, jclass cls, jstring workId) {
    (void) env; (void) cls; (void) workId;
    return JNI_FALSE;
}
