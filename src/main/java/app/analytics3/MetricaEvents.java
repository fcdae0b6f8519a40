/*
 * Sends analytics events to MetricaSetup.report and keeps no state of its own. Each public method
 * fixes an event name and, where it takes arguments, lays them out as alternating attribute names
 * and values for the varargs report, which packs them into an ordered map. Methods without
 * arguments go through the single-argument report instead, which passes null for the attributes.
 * Primitive arguments are boxed on the way, so attribute values arrive as Boolean, Integer, Double
 * or String objects.
 */
package app.analytics3;

import android.app.Activity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Yandex Metrica events of the app: one method an event, each reported through MetricaSetup
 * under a fixed name with its attributes.
 */
public abstract class MetricaEvents {

    /**
     * Java picks this overload over the varargs one for a call with only a name, so such events
     * send null rather than an empty map.
     */
    private static void report(String event) {
        MetricaSetup.report(event, null);
    }

    /**
     * The arguments after the name are read as attribute name, value, name, value and so on.
     */
    private static void report(String event, Object... keysAndValues) {
        // LinkedHashMap keeps the attributes in call order; trackAppStart, for one, gives vtm
        // first and city second.
        Map<String, Object> attributes = new LinkedHashMap<>();
        // Steps two at a time and stops unless a full pair remains: three arguments make one
        // attribute and the third is dropped.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            // Keys must be Strings or the cast throws ClassCastException. A key given twice keeps
            // its first place with the later value. Values may be null.
            attributes.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        MetricaSetup.report(event, attributes);
    }

    /**
     * Sends the class's simple name without its package; a null activity throws before anything is
     * reported.
     */
    public static void reportAppOpen(Activity activity) {
        report("app_open", "activity", activity.getClass().getSimpleName());
    }

    /**
     * String.valueOf sends the text null for a null throwable and otherwise its toString, the
     * class name followed by any message.
     */
    public static void trackAppError(Throwable e) {
        report("app_error", "error", String.valueOf(e));
    }

    /**
     * A null vtm or city is stored as a null value, not skipped.
     */
    public static void trackAppStart(String vtm, String city) {
        report("app_start", "vtm", vtm, "city", city);
    }

    /**
     * favorite is sent as a Boolean, not as text.
     */
    public static void trackCrewGroupSelected(boolean favorite, String crewType) {
        report("crew_group_selected", "favorite", favorite, "crew_type", crewType);
    }

    public static void trackOrderDetailsPaymentMethodChanged(boolean checked, boolean hasOrders) {
        report("order_details_payment_method_changed", "checked", checked, "has_orders", hasOrders);
    }

    /**
     * The state string is passed as it is, with no check against known states.
     */
    public static void trackOrderStateChanged(String state) {
        report("order_state_changed", "state", state);
    }

    /**
     * This method and the two below share the attribute name value and differ only in event name.
     */
    public static void trackPartnerFrameOpened(int value) {
        report("partner_frame_opened", "value", value);
    }

    public static void trackPartnerScreenOpened(int value) {
        report("partner_screen_opened", "value", value);
    }

    public static void trackPartnerSiteOpened(int value) {
        report("partner_site_opened", "value", value);
    }

    public static void trackRateAppDialog(String query) {
        report("rate_app_dialog", "query", query);
    }

    public static void trackSetCrewClicked(String screen) {
        report("set_crew_clicked", "screen", screen);
    }

    /**
     * The code itself is sent as the code attribute.
     */
    public static void trackShareReferralCode(String code) {
        report("share_referral_code", "code", code);
    }

    public static void trackStopScreenEntered(String state) {
        report("stop_screen_entered", "state", state);
    }

    /**
     * Destination carries two attributes; trackAddressSource below sends the same two plus
     * entrance.
     */
    public static void trackAddressDestination(String geoService, String obtainedFrom) {
        report("address_destination", "geo_service", geoService, "obtained_from", obtainedFrom);
    }

    public static void trackAddressSource(String geoService, String obtainedFrom, boolean entrance) {
        report("address_source", "geo_service", geoService, "obtained_from", obtainedFrom,
                "entrance", entrance);
    }

    /**
     * Nine attributes in parameter order. The ints, urgent and comment among them, go as Integers
     * and are not turned into booleans; promo_amount goes as a Double.
     */
    public static void trackStopScreenAddressMoved(int urgent, int addressesCount, int requirementsCount,
                                                   int crewType, int comment, int promoApplied,
                                                   String promoType, int payment, double promoAmount) {
        report("stop_screen_address_moved", "urgent", urgent, "addresses", addressesCount,
                "requirements", requirementsCount, "crew_type", crewType, "comment", comment,
                "promo", promoApplied, "promo_type", promoType, "payment", payment,
                "promo_amount", promoAmount);
    }

    /**
     * Eleven attributes, the last being the int error_code.
     */
    public static void trackOrderStarred(String vtm, double cardSum, double bonusSum, double cashSum,
                                         boolean cashless, double cashlessSum, String city,
                                         boolean bonus, boolean card, String crewType, int errorCode) {
        report("order_starred", "vtm", vtm, "card_sum", cardSum, "bonus_sum", bonusSum,
                "cash_sum", cashSum, "cashless", cashless, "cashless_sum", cashlessSum, "city", city,
                "bonus", bonus, "card", card, "crew_type", crewType, "error_code", errorCode);
    }

    /**
     * The same first ten attributes as order_starred, without error_code.
     */
    public static void trackPaymentCompletion(String vtm, double cardSum, double bonusSum, double cashSum,
                                              boolean cashless, double cashlessSum, String city,
                                              boolean bonus, boolean card, String crewType) {
        report("payment_completion", "vtm", vtm, "card_sum", cardSum, "bonus_sum", bonusSum,
                "cash_sum", cashSum, "cashless", cashless, "cashless_sum", cashlessSum, "city", city,
                "bonus", bonus, "card", card, "crew_type", crewType);
    }

    /**
     * The same ten attributes as payment_completion, then coupon.
     */
    public static void trackPartnerOrderFinished(String vtm, double cardSum, double bonusSum, double cashSum,
                                                 boolean cashless, double cashlessSum, String city,
                                                 boolean bonus, boolean card, String crewType, String coupon) {
        report("partner_order_finished", "vtm", vtm, "card_sum", cardSum, "bonus_sum", bonusSum,
                "cash_sum", cashSum, "cashless", cashless, "cashless_sum", cashlessSum, "city", city,
                "bonus", bonus, "card", card, "crew_type", crewType, "coupon", coupon);
    }

    /**
     * From here on every method sends only its event name, through the single-argument report.
     */
    public static void trackAccelerateOrderClicked() {
        report("accelerate_order_clicked");
    }

    /**
     * Each of the three achievement events has only its name; nothing else tells them apart.
     */
    public static void trackAchievementAvailableOpen() {
        report("achievement_available_open");
    }

    public static void trackAchievementDoneOpen() {
        report("achievement_done_open");
    }

    public static void trackAchievementOpen() {
        report("achievement_open");
    }

    /**
     * No driver or list entry is sent with this event or the next.
     */
    public static void trackAddDriverToBlackList() {
        report("add_driver_to_black_list");
    }

    public static void trackAddDriverToFavoriteList() {
        report("add_driver_to_favorite_list");
    }

    public static void trackAddFavoriteAddress() {
        report("add_favorite_address");
    }

    public static void trackAddStopClicked() {
        report("add_stop_clicked");
    }

    public static void trackAddressSearchMapOpen() {
        report("address_search_map_open");
    }

    public static void trackArrivalMarkerClicked() {
        report("arrival_marker_clicked");
    }

    /**
     * The three bonus_active events differ only in the last word of their name.
     */
    public static void trackBonusActiveDialog() {
        report("bonus_active_dialog");
    }

    public static void trackBonusActiveMain() {
        report("bonus_active_main");
    }

    public static void trackBonusActivePayments() {
        report("bonus_active_payments");
    }

    public static void trackChatCoord() {
        report("chat_coord");
    }

    public static void trackClientIsComingClicked() {
        report("client_is_coming_clicked");
    }

    public static void trackCrewGroupOpened() {
        report("crew_group_opened");
    }

    /**
     * Auto-select, select and select in list are three names with no attributes; the chosen crew
     * is not sent.
     */
    public static void trackCrewSelectionCrewAutoselect() {
        report("crew_selection_crew_autoselect");
    }

    public static void trackCrewSelectionCrewSelect() {
        report("crew_selection_crew_select");
    }

    public static void trackCrewSelectionCrewSelectInList() {
        report("crew_selection_crew_select_in_list");
    }

    public static void trackDeleteStopClicked() {
        report("delete_stop_clicked");
    }

    public static void trackDepartureMarkerClicked() {
        report("departure_marker_clicked");
    }

    public static void trackDiscountShow() {
        report("discount_show");
    }

    public static void trackFavoriteAddressClicked() {
        report("favorite_address_clicked");
    }

    public static void trackHistoryScreenOpen() {
        report("history_screen_open");
    }

    /**
     * Each menu event below is a bare name, unlike trackAppOpen, which names the activity.
     */
    public static void trackMenuAboutCompanyOpen() {
        report("menu_about_company_open");
    }

    public static void trackMenuBalanceInfoOpen() {
        report("menu_balance_info_open");
    }

    public static void trackMenuCityVtmSelectionOpen() {
        report("menu_city_vtm_selection_open");
    }

    public static void trackMenuFavoriteOpen() {
        report("menu_favorite_open");
    }

    public static void trackMenuGuideOpen() {
        report("menu_guide_open");
    }

    public static void trackMenuHistoryOpen() {
        report("menu_history_open");
    }

    public static void trackMenuLanguageSelectionOpen() {
        report("menu_language_selection_open");
    }

    public static void trackMenuMyReferralCodeOpen() {
        report("menu_my_referral_code_open");
    }

    public static void trackMenuNewsOpen() {
        report("menu_news_open");
    }

    public static void trackMenuOperatorChatOpen() {
        report("menu_operator_chat_open");
    }

    public static void trackMenuTariffsOpen() {
        report("menu_tariffs_open");
    }

    public static void trackMyReferralCodeShow() {
        report("my_referral_code_show");
    }

    public static void trackOpenBonusMain() {
        report("open_bonus_main");
    }

    public static void trackOperatorChatCall() {
        report("operator_chat_call");
    }

    public static void trackOperatorChatSelectClient() {
        report("operator_chat_select_client");
    }

    public static void trackOrderCreate() {
        report("order_create");
    }

    /**
     * The order detail change events below send no new value, unlike
     * trackOrderDetailsPaymentMethodChanged, which sends checked and has_orders.
     */
    public static void trackOrderDetailsRequirementsChanged() {
        report("order_details_requirements_changed");
    }

    public static void trackOrderDetailsStopsChanged() {
        report("order_details_stops_changed");
    }

    public static void trackOrderDetailsTimeChanged() {
        report("order_details_time_changed");
    }

    public static void trackOrderProcessingOrderAborted() {
        report("order_processing_order_aborted");
    }

    public static void trackOrderRouteClicked() {
        report("order_route_clicked");
    }

    public static void trackPaymentConfirmationClicked() {
        report("payment_confirmation_clicked");
    }

    public static void trackPaymentDistributeShow() {
        report("payment_distribute_show");
    }

    public static void trackPaymentMethodShow() {
        report("payment_method_show");
    }

    public static void trackPreScreenFavoriteClicked() {
        report("pre_screen_favorite_clicked");
    }

    public static void trackPreScreenWhereClicked() {
        report("pre_screen_where_clicked");
    }

    public static void trackPushOperatorChatOpen() {
        report("push_operator_chat_open");
    }

    /**
     * In the sharing events, the way a choice is made (list, map or QR) is part of the event name,
     * not an attribute.
     */
    public static void trackSharingCreateOrderTap() {
        report("sharing_create_order_tap");
    }

    public static void trackSharingCrewSelectCancel() {
        report("sharing_crew_select_cancel");
    }

    public static void trackSharingCrewSelectListTap() {
        report("sharing_crew_select_list_tap");
    }

    public static void trackSharingCrewSelectMapTap() {
        report("sharing_crew_select_map_tap");
    }

    public static void trackSharingCrewSelectQrTap() {
        report("sharing_crew_select_qr_tap");
    }

    public static void trackSharingCrewSelectedOnMap() {
        report("sharing_crew_selected_on_map");
    }

    /**
     * QR failure and success are separate names; no error detail is attached.
     */
    public static void trackSharingCrewSelectionQrError() {
        report("sharing_crew_selection_qr_error");
    }

    public static void trackSharingCrewSelectionQrSuccess() {
        report("sharing_crew_selection_qr_success");
    }

    public static void trackSharingCrewgroupSelect() {
        report("sharing_crewgroup_select");
    }

    public static void trackSharingFinishOrder() {
        report("sharing_finish_order");
    }

    public static void trackSharingParkingSelectedInList() {
        report("sharing_parking_selected_in_list");
    }

    public static void trackSharingParkingSelectedOnMap() {
        report("sharing_parking_selected_on_map");
    }

    public static void trackSharingParkingSelectedOnMapConfirm() {
        report("sharing_parking_selected_on_map_confirm");
    }

    /**
     * Parking follows the same split: error and success go as separate names with nothing else.
     */
    public static void trackSharingParkingSelectionQrError() {
        report("sharing_parking_selection_qr_error");
    }

    public static void trackSharingParkingSelectionQrSuccess() {
        report("sharing_parking_selection_qr_success");
    }

    public static void trackSharingSearch() {
        report("sharing_search");
    }

    public static void trackSharingSelectParking() {
        report("sharing_select_parking");
    }

    public static void trackSharingSelectParkingListTap() {
        report("sharing_select_parking_list_tap");
    }

    public static void trackSharingSelectParkingMapTap() {
        report("sharing_select_parking_map_tap");
    }

    public static void trackSharingSelectParkingQrTap() {
        report("sharing_select_parking_qr_tap");
    }

    public static void trackStopMarkerClicked() {
        report("stop_marker_clicked");
    }

    /**
     * The stop screen buttons below send no attributes, unlike stop_screen_entered and
     * stop_screen_address_moved above.
     */
    public static void trackStopScreenAddAddressClicked() {
        report("stop_screen_add_address_clicked");
    }

    public static void trackStopScreenClosed() {
        report("stop_screen_closed");
    }

    public static void trackStopScreenDoneBtnClicked() {
        report("stop_screen_done_btn_clicked");
    }

    public static void trackStopScreenRemoveBtnClicked() {
        report("stop_screen_remove_btn_clicked");
    }

    /**
     * Neither this event nor the last one names a tariff.
     */
    public static void trackTariffApplied() {
        report("tariff_applied");
    }

    public static void trackTariffChangeInfoEnter() {
        report("tariff_change_info_enter");
    }
}
