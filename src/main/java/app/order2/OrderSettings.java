/*
 * Exposes order-related app customization values as static accessors over the CustomizationManager
 * singleton, one key per method. Every call reads the value again with no caching, so a change in
 * the customization takes effect on the next call. Most accessors return the raw boolean, int or
 * string. A few derive a value: entrance_field is compared with 0, 1 and 2, app_mode is compared
 * with 0 and 1 through getAppMode(), the trip-cost flag is inverted, and two counts are clamped to
 * a floor.
 */
package app.order2;

import app.customization.CustomizationManager;

public abstract class OrderSettings {

	/**
	 * Read independently of isDestinationRequired; this class does not make one flag depend on the
	 * other, so both are passed through as configured.
	 */
	public static boolean isUseDestination() {
		return CustomizationManager.getInstance().getBoolean("use_destination");
	}

	public static boolean isDestinationRequired() {
		return CustomizationManager.getInstance().getBoolean("destination_required");
	}

	public static boolean isDisplayRoundTripButton() {
		return CustomizationManager.getInstance().getBoolean("display_round_trip_button");
	}

	public static boolean isUseStops() {
		return CustomizationManager.getInstance().getBoolean("use_stops");
	}

	public static boolean isUseCalcOrderCost() {
		return CustomizationManager.getInstance().getBoolean("use_calc_order_cost");
	}

	public static boolean isUseFlat() {
		return CustomizationManager.getInstance().getBoolean("use_flat");
	}

	// Значение 0 в entrance_field означает, что поле подъезда не используется.
	public static boolean isEntranceFieldUsed() {
		return CustomizationManager.getInstance().getInt("entrance_field") != 0;
	}

	/**
	 * A value of 3, or any non-zero value other than 1 and 2, makes isEntranceFieldUsed true while
	 * this and isEntranceFieldTwo are both false.
	 */
	public static boolean isEntranceFieldOne() {
		return CustomizationManager.getInstance().getInt("entrance_field") == 1;
	}

	public static boolean isEntranceFieldTwo() {
		return CustomizationManager.getInstance().getInt("entrance_field") == 2;
	}

	public static boolean isUseHourMinuteFormatForCashless() {
		return CustomizationManager.getInstance().getBoolean("use_hourminute_format_for_cashless");
	}

	/**
	 * The permissions for empty and unrecognized addresses are three separate keys, covering
	 * required and optional addresses, and are not combined here.
	 */
	public static boolean isAllowEmptyRequiredAddresses() {
		return CustomizationManager.getInstance().getBoolean("allow_empty_required_addresses");
	}

	public static boolean isAllowUnrecognizedOptionalAddresses() {
		return CustomizationManager.getInstance().getBoolean("allow_unrecognized_optional_addresses");
	}

	public static boolean isAllowUnrecognizedRequiredAddresses() {
		return CustomizationManager.getInstance().getBoolean("allow_unrecognized_required_addresses");
	}

	public static boolean isUseFlightNumber() {
		return CustomizationManager.getInstance().getBoolean("use_flight_number");
	}

	/**
	 * Returned as the raw string; no parsing or splitting is done here.
	 */
	public static String getAttributesIds() {
		return CustomizationManager.getInstance().getString("attributes_ids");
	}

	/**
	 * Returned as configured; it is not reconciled here with isUseMilesAndFeet.
	 */
	public static String getDistanceFormat() {
		return CustomizationManager.getInstance().getString("distance_format");
	}

	public static boolean isDisplayMinCostFromTm() {
		return CustomizationManager.getInstance().getBoolean("display_min_cost_from_tm");
	}

	public static boolean isUseUpdateOrder() {
		return CustomizationManager.getInstance().getBoolean("use_update_order");
	}

	/**
	 * Both mode checks go through getAppMode(), so any other app_mode value makes isAppMode0 and
	 * isAppMode1 both false.
	 */
	public static boolean isAppMode0() {
		return getAppMode() == 0;
	}

	public static boolean isAppMode1() {
		return getAppMode() == 1;
	}

	public static boolean isHideTravelTimeForCalcOrderCost() {
		return CustomizationManager.getInstance().getBoolean("hide_travel_time_for_calc_order_cost");
	}

	public static boolean isOrderFriendDisabled() {
		return CustomizationManager.getInstance().getBoolean("disable_order_friend");
	}

	public static boolean isDynamicSearchTextDisabled() {
		return CustomizationManager.getInstance().getBoolean("disable_dynamic_search_text");
	}

	public static boolean isNotifySourceAddressNotRecognized() {
		return CustomizationManager.getInstance().getBoolean("notify_source_address_not_recognized");
	}

	public static boolean isUseClientFeedbackAttributes() {
		return CustomizationManager.getInstance().getBoolean("use_client_feedback_attributes");
	}

	public static boolean isUseEmojiForFeedback() {
		return CustomizationManager.getInstance().getBoolean("use_emoji_for_feedback");
	}

	public static boolean isNegativeFeedbackCommentRequired() {
		return CustomizationManager.getInstance().getBoolean("negative_feedback_comment_required");
	}

	public static boolean isPriorOrderNotGuaranteed() {
		return CustomizationManager.getInstance().getBoolean("prior_order_not_guaranted");
	}

	/**
	 * Raw int with no range check, so callers must handle values they do not expect.
	 */
	public static int getAuctionTariffChoiceType() {
		return CustomizationManager.getInstance().getInt("auction_tariff_choice_type");
	}

	public static boolean isNotifyNoCarsFound() {
		return CustomizationManager.getInstance().getBoolean("notify_no_cars_found_in_current_crew_group");
	}

	/**
	 * Inverted because the customization holds a disable flag:
	 * disable_trip_cost_on_completion_screen set to true gives false here, and false gives true.
	 */
	public static boolean isTripCostOnCompletionScreenShown() {
		return !CustomizationManager.getInstance().getBoolean("disable_trip_cost_on_completion_screen");
	}

	public static boolean isUseForcedCostRequest() {
		return CustomizationManager.getInstance().getBoolean("use_forced_cost_request_before_creating_order");
	}

	public static boolean isShareOrderButtonEnabled() {
		return CustomizationManager.getInstance().getBoolean("enable_share_order_button");
	}

	public static boolean isDisplayTimeOnFeedMarker() {
		return CustomizationManager.getInstance().getBoolean("display_time_on_feed_marker");
	}

	/**
	 * Returned unclamped, unlike getMinTimeLimitForPriorOrder, so a zero or negative value passes
	 * through as is.
	 */
	public static int getCarSearchAccelerationDialogTimeout() {
		return CustomizationManager.getInstance().getInt("car_search_acceleration_dialog_timeout");
	}

	public static boolean isEstimateFinal() {
		return CustomizationManager.getInstance().getBoolean("estimate_is_final");
	}

	/**
	 * This is only the flag; combining it with isUseStops is left to callers.
	 */
	public static boolean isHideAttributesUnlessUseStops() {
		return CustomizationManager.getInstance().getBoolean("hide_attributes_unless_use_stops");
	}

	/**
	 * Shared by isAppMode0 and isAppMode1, so the app_mode key is named in one place.
	 */
	public static int getAppMode() {
		return CustomizationManager.getInstance().getInt("app_mode");
	}

	public static boolean isHideCancelButtonForCrewAtPlace() {
		return CustomizationManager.getInstance().getBoolean("hide_cancel_button_for_crew_at_place");
	}

	public static int getMinTimeLimitForPriorOrder() {
		// Negative values are raised to 0: -5 gives 0, while 30 stays 30.
		return Math.max(CustomizationManager.getInstance().getInt("min_time_limit_for_prior_order"), 0);
	}

	public static boolean isUseCarSearchAccelerationDialog() {
		return CustomizationManager.getInstance().getBoolean("use_car_search_acceleration_dialog");
	}

	/**
	 * No floor is applied, so a zero or negative configured limit reaches callers unchanged.
	 */
	public static int getClientFeedbackTimeLimit() {
		return CustomizationManager.getInstance().getInt("client_feedback_time_limit");
	}

	public static boolean isSmsDisableable() {
		return CustomizationManager.getInstance().getBoolean("can_disable_sms");
	}

	public static boolean isUseOrderComment() {
		return CustomizationManager.getInstance().getBoolean("use_order_comment");
	}

	public static int getClientConnectHoursAfterFinish() {
		return CustomizationManager.getInstance().getInt("client_can_connect_to_driver_after_finish_order_hours");
	}

	public static boolean isSyncOrdersFromTm() {
		return CustomizationManager.getInstance().getBoolean("sync_orders_from_tm");
	}

	public static boolean isUseConnectClientAndDriver() {
		return CustomizationManager.getInstance().getBoolean("use_connect_client_and_driver");
	}

	public static int getSimultaneousOrders() {
		final int simultaneousOrders = CustomizationManager.getInstance().getInt("simultaneous_orders");
		// Values below 1 become 1, so 0 or -2 give 1 and 3 gives 3. The count is at least 1
		// whether or not isUseSimultaneousOrders is true, because the two keys are read
		// independently.
		return simultaneousOrders < 1 ? 1 : simultaneousOrders;
	}

	public static boolean isUseSimultaneousOrders() {
		return CustomizationManager.getInstance().getBoolean("use_simultaneous_orders");
	}

	/**
	 * Raw string; any list format it holds is parsed by callers, not here.
	 */
	public static String getPresetMinutesForPriorOrder() {
		return CustomizationManager.getInstance().getString("preset_minutes_for_prior_order");
	}

	public static boolean isCallbackDisableable() {
		return CustomizationManager.getInstance().getBoolean("can_disable_callback");
	}

	public static boolean isDisplayChooseCrewOnMainScreen() {
		return CustomizationManager.getInstance().getBoolean("display_choose_crew_on_main_screen");
	}

	public static boolean isPrevDisplayEnabled() {
		return CustomizationManager.getInstance().getBoolean("enable_prev_display");
	}

	public static boolean isHideFeedbackScreen() {
		return CustomizationManager.getInstance().getBoolean("hide_feedback_screen");
	}

	public static boolean isUseClientIsComing() {
		return CustomizationManager.getInstance().getBoolean("use_client_is_coming");
	}

	public static boolean isUseMilesAndFeet() {
		return CustomizationManager.getInstance().getBoolean("use_miles_and_feet");
	}

	public static boolean isUseClientFinishedOrderState() {
		return CustomizationManager.getInstance().getBoolean("use_client_finished_order_state");
	}

	public static boolean isAutosearchScreenExpanded() {
		return CustomizationManager.getInstance().getBoolean("autosearch_screen_is_expanded_state");
	}

	public static boolean isUseClientFeedbackPhotos() {
		return CustomizationManager.getInstance().getBoolean("use_client_feedback_photos");
	}
}
