/*
 * Turns app state into analytics reports sent through MetricaEvents and MetricaSetup, using only
 * static methods. Most track methods forward to one MetricaEvents call with no arguments. The
 * others first read current state from singletons and pass derived values: the selected VTM and
 * city from VtmCityManager, the crew type from DraraRexManager, payment options from
 * PaymentManager, orders from OrderFacade and promo state from PromoCodeController. Missing
 * objects become an empty string, "new" or 0, or make the method return without reporting.
 * initYandexMetrica separately decides whether MetricaSetup.init runs, combining
 * isYandexMetricaEnabled with a resource flag.
 */
package analytics;

import android.app.Activity;
import android.text.TextUtils;

import app.order.OrderFacade;
import app.payment.PaymentManager;
import app.promotion.PromoCodeController;
import app.drararex.DraraRexManager;
import app.geocoding.GeocodingManager;
import requirements.RequirementsRepository;
import app.vtm.selection.VtmCityManager;
import app.analytics3.MetricaEvents;
import app.analytics3.MetricaSetup;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.provider.core.models.Translatable;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.VtmGroupInfo;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.VtmInfo;

import java.util.List;

/**
 * Declared abstract and holding only static members, so callers use it through static calls and
 * never create an instance.
 */
public abstract class AnalyticsEvents {


    /**
     * Reads no state: the report sent is exactly the MetricaEvents call below, with no arguments,
     * the same pattern as the other one-line track methods.
     */
    public static void trackOrderStart(){
        MetricaEvents.trackMenuFavoriteOpen();
    }

    public static void trackOrderCancel(){
        MetricaEvents.trackSharingCrewSelectedOnMap();
    }

    public static void trackOrderAccepted(){
        MetricaEvents.trackMenuGuideOpen();
    }

    public static void trackDriverArrived(){
        MetricaEvents.trackSharingCrewSelectionQrError();
    }

    public static void trackTripStarted(){
        MetricaEvents.trackMenuHistoryOpen();
    }

    public static void trackTripFinished(){
        MetricaEvents.trackSharingCrewSelectionQrSuccess();
    }

    public static void trackPaymentStarted(){
        MetricaEvents.trackMenuLanguageSelectionOpen();
    }

    public static void trackPaymentFinished(){
        MetricaEvents.trackSharingCrewgroupSelect();
    }

    public static void trackAddressEntered(){
        MetricaEvents.trackMenuNewsOpen();
    }

    public static void trackAddressCleared(){
        MetricaEvents.trackSharingFinishOrder();
    }

    public static void trackOrderCreated(){
        MetricaEvents.trackMenuOperatorChatOpen();
    }

    public static void trackOrderCreateFailed(){
        MetricaEvents.trackSharingParkingSelectedInList();
    }

    public static void trackRateOpened(){
        MetricaEvents.trackMenuMyReferralCodeOpen();
    }

    public static void trackRateSent(){
        MetricaEvents.trackSharingParkingSelectedOnMap();
    }

    public static void trackProfileOpened(){
        MetricaEvents.trackMenuTariffsOpen();
    }

    public static void trackProfileSaved(){
        MetricaEvents.trackSharingParkingSelectedOnMapConfirm();
    }

    public static void trackSearchOpened(){
        MetricaEvents.trackAchievementAvailableOpen();
    }

    public static void trackSearchDone(){
        MetricaEvents.trackSharingParkingSelectionQrError();
    }

    public static void trackMapOpened(){
        MetricaEvents.trackAchievementDoneOpen();
    }

    public static void trackMapClosed(){
        MetricaEvents.trackSharingParkingSelectionQrSuccess();
    }

    public static void trackCallOpened(){
        MetricaEvents.trackAchievementOpen();
    }

    public static void trackCallDone(){
        MetricaEvents.trackSharingSearch();
    }

    public static void trackChatOpened(){
        MetricaEvents.trackBonusActiveDialog();
    }

    public static void trackChatSent(){
        MetricaEvents.trackSharingSelectParking();
    }

    public static void trackSupportOpened(){
        MetricaEvents.trackBonusActiveMain();
    }

    public static void trackSupportSent(){
        MetricaEvents.trackSharingSelectParkingListTap();
    }

    public static void trackSettingsOpened(){
        MetricaEvents.trackBonusActivePayments();
    }

    public static void trackSettingsSaved(){
        MetricaEvents.trackSharingSelectParkingMapTap();
    }

    public static void trackBonusOpened(){
        MetricaEvents.trackOpenBonusMain();
    }

    public static void trackBonusUsed(){
        MetricaEvents.trackSharingSelectParkingQrTap();
    }

    public static void trackCardOpened(){
        MetricaEvents.trackTariffChangeInfoEnter();
    }

    public static void trackVtmAndCity(){
        // The VTM title and city name are read at call time; if no VTM or city is selected yet, an
        // empty string is sent in its place, so the app-start event is still reported.
        VtmInfo vtm = VtmCityManager.getInstance().getSelectedVtm();
        String vtmName = vtm != null ? vtm.getTitle() : "";
        CityInfo city = VtmCityManager.getInstance().getSelectedCity();
        String cityName = city != null ? city.getName() : "";
        MetricaEvents.trackAppStart(vtmName, cityName);
    }

    public static void trackCardAdded(){
        MetricaEvents.trackOperatorChatCall();
    }

    public static void trackCardRemoved(){
        MetricaEvents.trackStopMarkerClicked();
    }

    public static void trackTariffSelected(){
        MetricaEvents.trackOperatorChatSelectClient();
    }

    public static void trackCashOpened(){
        MetricaEvents.trackStopScreenAddAddressClicked();
    }

    public static void trackCashSelected(){
        MetricaEvents.trackOrderProcessingOrderAborted();
    }

    public static void trackOrderStateChanged(){
        MetricaEvents.trackStopScreenDoneBtnClicked();
    }

    public static void trackOfferOpened(){
        // With no created order the state is reported as "new", the same default
        // trackOrderStateUpdated uses.
        CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
        MetricaEvents.trackStopScreenEntered(createdOrder != null ? createdOrder.getState() : "new");
    }

    public static void trackOrderDetails(){
        MetricaEvents.trackOrderCreate();
    }

    public static void trackMultiStop() {
        // Without an uncreated order nothing is reported, since every field below is derived from
        // it.
        UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();
        if (order == null) return;
        // Encoded as 1 for a non-prior order and 0 for a prior one; the event takes ints rather
        // than booleans for all its flags.
        int isUrgent = !order.isPrior() ? 1 : 0;
        int addressesCount = order.getAddressesCount();
        // The requirements count depends on the crew type, so with no current crew type the list
        // stays null and 0 is sent.
        CrewType crewType = DraraRexManager.getInstance().getCurrentCrewType();
        List requirements;
        if (crewType != null) {
            requirements = RequirementsRepository.getInstance().getRequirementsFiltered(crewType, true, false);
        } else {
            requirements = null;
        }
        // Arguments in order: urgency, address count, filtered requirement count, 1 only for a
        // real (non-FakeCrewType) crew type, 1 for a non-empty comment, 1 if a promo code is
        // selected, promo type, 1 if isPaymentEnabled, promo amount. Example: a prior order with 3
        // addresses, a real crew type with 2 filtered requirements, no comment and no selected
        // code sends 0, 3, 2, 1, 0, 0, then the promo type, payment flag and amount read from
        // PromoCodeController.
        MetricaEvents.trackStopScreenAddressMoved(
                isUrgent, addressesCount, requirements != null ? requirements.size() : 0,
                crewType != null && !(crewType instanceof FakeCrewType) ? 1 : 0,
                !TextUtils.isEmpty(order.getComment()) ? 1 : 0,
                PromoCodeController.getInstance().isCodeSelected() ? 1 : 0,
                PromoCodeController.getInstance().getPromoType(),
                isPaymentEnabled() ? 1 : 0,
                PromoCodeController.getInstance().getPromoAmount());
    }

    public static void trackPromoOpened() {
        MetricaEvents.trackOrderRouteClicked();
    }

    public static void trackPromoApplied() {
        MetricaEvents.trackStopScreenRemoveBtnClicked();
    }

    public static void trackPromoClosed() {
        MetricaEvents.trackStopScreenClosed();
    }

    public static void trackOrderSummary(int errorCode){
        // Reports the current order setup together with errorCode; VTM, city and crew type fall
        // back to empty strings when absent.
        VtmInfo vtm = VtmCityManager.getInstance().getSelectedVtm();
        String vtmName = vtm != null ? vtm.getTitle() : "";
        CityInfo city = VtmCityManager.getInstance().getSelectedCity();
        String cityName = city != null ? city.getName() : "";
        Translatable crewType = DraraRexManager.getInstance().getCurrentCrewType();
        String crewTypeName = crewType!=null?crewType.getName():"";
        // Each value is read afresh from PaymentManager's payment options, so the report reflects
        // the payment split at call time.
        boolean isCashless = PaymentManager.getInstance().getPaymentOptions().useCashless();
        boolean isBonus = PaymentManager.getInstance().getPaymentOptions().useBonus();
        boolean isCard = PaymentManager.getInstance().getPaymentOptions().useCard();
        double cardSum =PaymentManager.getInstance().getPaymentOptions().getCardSum();
        double bonus = PaymentManager.getInstance().getPaymentOptions().getBonusSum();
        double cash = PaymentManager.getInstance().getPaymentOptions().getCashSum();
        double sum = PaymentManager.getInstance().getPaymentOptions().getCashlessSum();
        // The cashless flag is true only when cashless is selected and its sum is above zero:
        // useCashless true with a cashless sum of 0 reports false. trackRouteSaved and
        // trackCostSummary pass the raw useCashless value instead.
        MetricaEvents.trackOrderStarred(
                vtmName, cardSum, bonus, cash,
                isCashless && sum > 0, sum,
                cityName,  isBonus,  isCard,
                crewTypeName, errorCode);
    }

    public static void trackMultiAddress(){
        // Fires only when the uncreated order has more than two addresses: 2 addresses send
        // nothing, 3 send one event; a missing order also sends nothing.
        UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();
        if (order == null) return;
        int addressesCount = order.getAddressesCount();
        if (addressesCount > 2){
            MetricaEvents.trackOrderDetailsStopsChanged();
        }

    }

    public static void trackOrderStateUpdated(){
        String state;
        // A missing created order is reported as state "new".
        CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
        if (createdOrder != null) {
          state = createdOrder.getState();
        } else {
            state = "new";
        }
        // The "finished" state is not sent here; among the shown methods only trackOrderFinished
        // reports it.
        if ("finished".equals(state)) return;
        MetricaEvents.trackOrderStateChanged(state);
    }

    public static void trackHistoryOpened(){
        MetricaEvents.trackHistoryScreenOpen();
    }
    public static void trackOrderFinished(){
        MetricaEvents.trackOrderStateChanged("finished");
    }

    public static void trackReviewOpened(){
        MetricaEvents.trackOrderDetailsTimeChanged();
    }

    public static void trackPayTypeDefined(){
        // Sends a fixed state string through the same state-change event used by
        // trackOrderStateUpdated.
        MetricaEvents.trackOrderStateChanged("pay_type_defined");
    }

    public static void trackInit(){
        MetricaEvents.trackAccelerateOrderClicked();
    }

    public static void trackRatingSelected(int i){
        MetricaEvents.trackPartnerFrameOpened(i);
    }

    public static void initYandexMetrica() {
        // Metrica is set up when either source allows it: a true resource flag forces init even if
        // the VTM group's options disable it, and with no VTM group loaded isYandexMetricaEnabled
        // is already true, so init runs whatever the resource says.
        boolean enabledInResources = ObsavanApplication.instance().getResources().getBoolean(R.bool.yandex_metrica_active);
        boolean init = isYandexMetricaEnabled() || enabledInResources;

        if (init) {
            MetricaSetup.init();
        }
    }

    public static void trackRouteSaved(){
        // Reports only when a promo code is stored; a null or empty code ends the method before
        // any other state is read.
        String coupon = PromoCodeController.getInstance().getStoredCode();
        if (TextUtils.isEmpty(coupon)) return;
        VtmInfo vtm = VtmCityManager.getInstance().getSelectedVtm();
        String vtmName = vtm != null ? vtm.getTitle() : "";
        CityInfo city = VtmCityManager.getInstance().getSelectedCity();
        String cityName = city != null ? city.getName() : "";
        Translatable crewType = DraraRexManager.getInstance().getCurrentCrewType();
        String crewTypeName = crewType!=null?crewType.getName():"";
        boolean isCashless = PaymentManager.getInstance().getPaymentOptions().useCashless();
        boolean isBonus = PaymentManager.getInstance().getPaymentOptions().useBonus();
        boolean isCard = PaymentManager.getInstance().getPaymentOptions().useCard();

        // Sends the coupon with the payment breakdown read at call time; a missing VTM, city or
        // crew type becomes an empty string.
        MetricaEvents.trackPartnerOrderFinished(vtmName, PaymentManager.getInstance().getPaymentOptions().getCardSum(),
                PaymentManager.getInstance().getPaymentOptions().getBonusSum(), PaymentManager.getInstance().getPaymentOptions().getCashSum(),
                isCashless, PaymentManager.getInstance().getPaymentOptions().getCashlessSum(), cityName,  isBonus,  isCard,
                crewTypeName, coupon);
    }

    public static void trackSessionStart(){
        MetricaEvents.trackAddDriverToBlackList();
    }

    public static void trackCountSelected(int i){
        MetricaEvents.trackPartnerScreenOpened(i);
    }

    public static void trackSessionEnd(){
        MetricaEvents.trackAddDriverToFavoriteList();
    }

    public static void trackTimeSelected(int i){
        MetricaEvents.trackPartnerSiteOpened(i);
    }

    public static void trackAppResumed(){
        MetricaEvents.trackAddFavoriteAddress();
    }

    public static void trackCostSummary(){
        // Sends the same names and payment breakdown as trackRouteSaved but without a coupon, and
        // reports unconditionally.
        VtmInfo vtm = VtmCityManager.getInstance().getSelectedVtm();
        String vtmName = vtm != null ? vtm.getTitle() : "";
        CityInfo city = VtmCityManager.getInstance().getSelectedCity();
        String cityName = city != null ? city.getName() : "";
        Translatable crewType = DraraRexManager.getInstance().getCurrentCrewType();
        String crewTypeName = crewType!=null?crewType.getName():"";
        boolean isCashless = PaymentManager.getInstance().getPaymentOptions().useCashless();
        boolean isBonus = PaymentManager.getInstance().getPaymentOptions().useBonus();
        boolean isCard = PaymentManager.getInstance().getPaymentOptions().useCard();
        MetricaEvents.trackPaymentCompletion(vtmName, PaymentManager.getInstance().getPaymentOptions().getCardSum(),
                PaymentManager.getInstance().getPaymentOptions().getBonusSum(), PaymentManager.getInstance().getPaymentOptions().getCashSum(),
                isCashless, PaymentManager.getInstance().getPaymentOptions().getCashlessSum(),
                cityName, isBonus,  isCard,  crewTypeName);
    }

    public static void trackAppPaused(){
        MetricaEvents.trackAddStopClicked();
    }

    public static void trackOrderCancelled(){
        MetricaEvents.trackPaymentConfirmationClicked();
    }

    public static void trackScreenShown(){
        MetricaEvents.trackAddressSearchMapOpen();
    }

    public static void trackTariffChanged(){
        MetricaEvents.trackPaymentDistributeShow();
    }

    public static void trackTariffApplied(){
        MetricaEvents.trackTariffApplied();
    }

    public static void trackNotificationShown(){
        MetricaEvents.trackArrivalMarkerClicked();
    }

    public static void trackOrdersListed(boolean checked){
        // The second flag is true only when the order list exists and holds at least one order;
        // null and empty lists both give false.
        List orders = OrderFacade.getInstance().getOrders();
        MetricaEvents.trackOrderDetailsPaymentMethodChanged(checked, orders != null && !orders.isEmpty());
    }

    // Enabled unless the VTM group is known and does not allow Yandex Metrica
    public static boolean isYandexMetricaEnabled() {
        VtmGroupInfo vtmGroup = VtmCityManager.getInstance().getVtmGroup();
        // With no VTM group known this default of true is kept.
        boolean isEnabledInVtmGroup = true;

        if (vtmGroup != null) {
            VtmGroupInfo.Options options = vtmGroup.getOptions();
            // A group whose options are null counts as disallowing Metrica, so the result is
            // false.
            isEnabledInVtmGroup = options != null && options.isUseYandexMetric();
        }

        return isEnabledInVtmGroup;
    }

    public static void trackPushOpened(){
        MetricaEvents.trackPaymentMethodShow();
    }

    public static void trackLoginSent(){
        MetricaEvents.trackChatCoord();
    }

    public static void trackLogoutSent(){
        MetricaEvents.trackPreScreenFavoriteClicked();
    }

    public static void trackRegistered(){
        MetricaEvents.trackClientIsComingClicked();
    }

    public static void trackProfileUpdated(){
        MetricaEvents.trackPreScreenWhereClicked();
    }

    public static void trackFeedbackOpened(){
        MetricaEvents.trackCrewSelectionCrewAutoselect();
    }

    public static void trackFeedbackSent(){
        MetricaEvents.trackPushOperatorChatOpen();
    }

    public static void trackHelpOpened(){
        MetricaEvents.trackCrewGroupOpened();
    }

    public static void trackSearchQuery(String query){
        MetricaEvents.trackRateAppDialog(query);
    }

    public static void trackFavoriteToggled(boolean b){
        Translatable crewType = DraraRexManager.getInstance().getCurrentCrewType();
        // Nothing is reported without a current crew type, because its name is part of the event.
        if (crewType != null) {
            MetricaEvents.trackCrewGroupSelected(b, crewType.getName());
        }
    }

    public static void trackFavoritesOpened(){
        MetricaEvents.trackMyReferralCodeShow();
    }

    public static void trackBalanceOpened(){
        MetricaEvents.trackCrewSelectionCrewSelect();
    }

    public static void trackErrorCode(String s){
        MetricaEvents.trackShareReferralCode(s);
    }

    public static void trackLocationEnabled(){
        MetricaEvents.trackCrewSelectionCrewSelectInList();
    }

    public static void trackActivityStarted(Activity activity){
        MetricaEvents.reportAppOpen(activity);
    }

    public static void trackLocationRequested(){
        MetricaEvents.trackDeleteStopClicked();
    }

    public static void trackShareOpened(){
        MetricaEvents.trackOrderDetailsRequirementsChanged();
    }

    public static void trackAddressDestinationSet(){
        MetricaEvents.trackDepartureMarkerClicked();
    }

     public static void trackDestinationAddress(){
        // The first argument is the geocoding provider current at call time when the address has
        // coordinates, else "unrecognized"; the second is the source stored on the address itself.
        // A null destination address sends nothing.
        AddressBeforeCreating address = OrderFacade.getInstance().getUncreatedOrder().getDestinationAddress();
        if (address == null) return;
         String geoservice = address.getObtainedFrom();
         MetricaEvents.trackAddressDestination(
                 address.withCoordinates() ? getGeoServiceName(): "unrecognized",
                 geoservice);
    }

    public static void trackAppLaunched(){
        MetricaEvents.trackDiscountShow();
    }

    public static void trackDepartureAddress(){
        // Works like trackDestinationAddress but for the departure address, adding whether an
        // entrance number is filled in (null or empty counts as none).
        AddressBeforeCreating address = OrderFacade.getInstance().getUncreatedOrder().getDepartureAddress();
        if (address == null) return;
        String geoservice = address.getObtainedFrom();
        boolean entrance = !TextUtils.isEmpty(address.getEntranceNumber());

        MetricaEvents.trackAddressSource(
                address.withCoordinates() ? getGeoServiceName(): "unrecognized",
                geoservice, entrance);

    }

    public static void trackError(Throwable e){
        MetricaEvents.trackAppError(e);
    }

    public static void trackScreenName(String screen){
        MetricaEvents.trackSetCrewClicked(screen);
    }

    public static void trackCancelDialogShown(){
        MetricaEvents.trackFavoriteAddressClicked();
    }

    public static void trackEvent(String name, String value){
        // Sets a named parameter on the Metrica setup instead of sending an event.
        MetricaSetup.setParam(name, value);
    }

    public static String getGeoServiceName(){
        // Maps the current provider type to a fixed label; any type not listed here is reported as
        // "unrecognized", the same label used for addresses without coordinates.
        switch (GeocodingManager.getInstance().getProviderType()){
            case LOCAL:
                return "local_db";
            case TAXI_MASTER:
                return "tm";
            case DOUBLE_GIS:
                return "2gis";
            case YANDEX:
                return "yandex";
            case GOOGLE:
                return "google";
            case TM_GEO_SERVICE:
                return "tmgeoservice";
            default:
                return "unrecognized";
        }
    }

    public static void trackDialogClosed(){
        MetricaEvents.trackSharingCreateOrderTap();
    }

    public static boolean isPaymentEnabled() {
        // True only when a referral is available and the promo is ready; trackMultiStop sends it
        // as a 1/0 flag.
        return PromoCodeController.getInstance().isReferralAvailable() &&
                PromoCodeController.getInstance().isPromoReady() ;
    }

    public static void trackAutoAssignChanged() {
        MetricaEvents.trackSharingCrewSelectCancel();
    }

    public static void trackSmsSent(){
        MetricaEvents.trackMenuAboutCompanyOpen();
    }

    public static void trackPhoneVerified(){
        MetricaEvents.trackSharingCrewSelectListTap();
    }

    public static void trackDriverRated(){
        MetricaEvents.trackMenuBalanceInfoOpen();
    }

    public static void trackCrewTypeSelected(){
        MetricaEvents.trackSharingCrewSelectMapTap();
    }

    public static void trackTripDetails(){
        MetricaEvents.trackMenuCityVtmSelectionOpen();
    }

    public static void trackTripShared(){
        MetricaEvents.trackSharingCrewSelectQrTap();
    }
}
