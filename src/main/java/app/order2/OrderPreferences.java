/*
 * Stores per-order and per-crew flags, times, tips, photo strings and order-id sets in
 * AppPreferences, building each key by appending the ids to a fixed prefix. Each setter or saver
 * pairs with a getter and a clear method on the same key. The id sets are read, copied, changed
 * and rewritten whole on every add or remove. Keys scoped by program use cachedProgramKey, a
 * shared static that hasProgramKey() refreshes from the selected city key or the last saved one.
 * The guarded methods call hasProgramKey() first, while the tip methods use whatever value the
 * field already holds.
 */
package app.order2;

import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

import app.preferences.AppPreferences;
import app.vtm.selection.VtmCityManager;

/**
 * Класс-обертка над {@link AppPreferences} для хранения данных заказавго или
 * выполненного заказа.
 */
public abstract class OrderPreferences {

	// Ключ программы, найденный последним вызовом hasProgramKey().
	public static String cachedProgramKey;

	/**
	 * Only positive ids are added; 0 or a negative id leaves the stored set untouched, unlike the
	 * other add methods here. The id is stored as its decimal string, so 42 becomes "42".
	 */
	public static void addFinishedOrderId(final long orderId) {
		if (orderId > 0) {
			// Works on a new HashSet copy and writes that copy back, so the set object returned by
			// getFinishedOrderIds() is not changed in place.
			final Set set = new HashSet(getFinishedOrderIds());
			set.add(String.valueOf(orderId));
			AppPreferences.putStringSet("finished_orders", set);
		}
	}

	/**
	 * Same copy, add and write-back steps as addFinishedOrderId, but with no check on the id, so 0
	 * is stored as "0".
	 */
	public static void addNeedToShowCompletionOrderId(long orderId) {
		final Set<String> needToShowCompletionOrderIds = new HashSet<String>(getNeedToShowCompletionOrderIds());
		needToShowCompletionOrderIds.add(String.valueOf(orderId));
		AppPreferences.putStringSet("need_to_show_completion_order_ids", needToShowCompletionOrderIds);
	}

	public static void addUntrackedOrderId(long orderId) {
		final Set<String> untrackedOrderIds = new HashSet<String>(getUntrackedOrderIds());
		untrackedOrderIds.add(String.valueOf(orderId));
		AppPreferences.putStringSet("untracked_order_ids", untrackedOrderIds);
	}

	/**
	 * The key is the prefix followed by both ids with no separator, so orderId "12" and krewId "7"
	 * give feedback_photos127. The same pair must be passed here as to saveFeedbackPhotos.
	 */
	public static void clearFeedbackPhotos(String orderId, String krewId) {
		AppPreferences.remove("feedback_photos" + orderId + krewId);
	}

	public static void clearFinishedOrders() {
		AppPreferences.remove("finished_orders");
	}

	public static void clearHoldSuccessMsgShown(String carId, String krewId) {
		AppPreferences.remove("hold_success_msg_shown" + carId + krewId);
	}

	/**
	 * Does nothing when orderId is empty or no program key is found. The hasProgramKey() call also
	 * refreshes cachedProgramKey before it goes into the key.
	 */
	public static void clearIAmComingStatus(String orderId) {
		if (!TextUtils.isEmpty(orderId) && hasProgramKey()) {
			AppPreferences.remove("i_am_coming_status" + orderId + cachedProgramKey);
		}
	}

	/**
	 * Removes the entry under the programKey passed in, not the cached one. hasProgramKey() must
	 * still succeed, so with no selected or saved program key nothing is removed even when
	 * programKey is set.
	 */
	public static void clearIAmComingStatusForKeys(String orderId, String programKey) {
		if (!TextUtils.isEmpty(orderId) && !TextUtils.isEmpty(programKey) && hasProgramKey()) {
			AppPreferences.remove("i_am_coming_status" + orderId + programKey);
		}
	}

	/**
	 * Uses cachedProgramKey as it stands, without calling hasProgramKey(). The key matches the one
	 * saveOrderTip wrote only while the cached value is unchanged, and if it was never set, Java
	 * string concatenation puts "null" into the key.
	 */
	public static void clearOrderTip(String orderId) {
		AppPreferences.remove("order_tip" + orderId + cachedProgramKey);
	}

	public static void clearOrderAccelerationDialogShown(String orderId, String krewId) {
		AppPreferences.remove("order_acceleration_dialog_shown" + orderId + krewId);
	}

	public static void clearOrderAccelerationStartTime(String orderId, String krewId) {
		AppPreferences.remove("order_acceleration_start_time" + orderId + krewId);
	}

	public static void clearOrderCreatedFromDialog(String orderId) {
		if (!TextUtils.isEmpty(orderId) && hasProgramKey()) {
			AppPreferences.remove("order_created_from_dialog" + orderId + cachedProgramKey);
		}
	}

	public static void clearOrderCreateTime(String orderId, String krewId) {
		AppPreferences.remove("order_create_time" + orderId + krewId);
	}

	public static void clearOrderInQueueHidden(String orderId, String krewId) {
		AppPreferences.remove("order_in_queue_hidden" + orderId + krewId);
	}

	public static void clearPartOfCombined(String orderId, String krewId) {
		AppPreferences.remove("is_part_of_combined" + orderId + krewId);
	}

	public static void clearPenaltyMsgShown(String carId, String krewId) {
		AppPreferences.remove("penalty_msg_shown" + carId + krewId);
	}

	public static void clearRestoreDepartureOnSelectCity() {
		AppPreferences.remove("restore_departure_on_select_city");
	}

	public static void clearSuggestedCrewRejected(String orderId, String krewId) {
		AppPreferences.remove("suggested_crew_rejected" + orderId + krewId);
	}

	/**
	 * Removing an id that is not in the set still rewrites the stored set, unchanged.
	 */
	public static void removeNeedToShowCompletionOrderId(long orderId) {
		final Set<String> needToShowCompletionOrderIds = new HashSet<String>(getNeedToShowCompletionOrderIds());
		needToShowCompletionOrderIds.remove(String.valueOf(orderId));
		AppPreferences.putStringSet("need_to_show_completion_order_ids", needToShowCompletionOrderIds);
	}

	public static void removeFinishedOrderId(long orderId) {
		final Set<String> finishedOrderIds = new HashSet<String>(getFinishedOrderIds());
		finishedOrderIds.remove(String.valueOf(orderId));
		AppPreferences.putStringSet("finished_orders", finishedOrderIds);
	}

	public static void removeUntrackedOrderId(long orderId) {
		final Set<String> untrackedOrderIds = new HashSet<String>(getUntrackedOrderIds());
		untrackedOrderIds.remove(String.valueOf(orderId));
		AppPreferences.putStringSet("untracked_order_ids", untrackedOrderIds);
	}

	public static void saveFeedbackPhotos(final String photos, final String orderId, final String krewId) {
		AppPreferences.putString("feedback_photos" + orderId + krewId, photos);
	}

	/**
	 * Для каждого запущенного заказа сохраняем текущий tip
	 */
	public static void saveOrderTip(final String orderId, final double tip) {
		// The double is narrowed to float before storing, so a tip of 12.345678901 is read back as
		// about 12.345679.
		AppPreferences.putFloat("order_tip" + orderId + cachedProgramKey, (float) tip);
	}

	/**
	 * Only ever writes true. The flag is reset by clearHoldSuccessMsgShown, and
	 * isHoldSuccessMsgShown reads false when the entry is absent.
	 */
	public static void setHoldSuccessMsgShown(String carId, String krewId) {
		AppPreferences.putBoolean("hold_success_msg_shown" + carId + krewId, true);
	}

	public static void setIAmComing(String orderId) {
		if (!TextUtils.isEmpty(orderId) && hasProgramKey()) {
			AppPreferences.putBoolean("i_am_coming_status" + orderId + cachedProgramKey, true);
		}
	}

	/**
	 * The guard needs both arguments to be non-empty and a resolvable program key, but the key
	 * written uses programKey as passed. It pairs with clearIAmComingForKeys, while isIAmComing
	 * reads only entries under cachedProgramKey.
	 */
	public static void setIAmComingForKeys(String orderId, String programKey) {
		if (!TextUtils.isEmpty(orderId) && !TextUtils.isEmpty(programKey) && hasProgramKey()) {
			AppPreferences.putBoolean("i_am_coming_status" + orderId + programKey, true);
		}
	}

	public static void saveLastChatMessageChangeTime(String time, String orderId, String krewId) {
		AppPreferences.putStringNow("last_chat_message_change_time" + orderId + krewId, time);
	}

	/**
	 * Unlike the other flag setters here, this one can store false as well as true.
	 */
	public static void setOrderAccelerationDialogShown(String orderId, String krewId, boolean shown) {
		AppPreferences.putBoolean("order_acceleration_dialog_shown" + orderId + krewId, shown);
	}

	public static void saveOrderAccelerationStartTime(String orderId, String krewId, long startTime) {
		AppPreferences.putLong("order_acceleration_start_time" + orderId + krewId, startTime);
	}

	public static void setOrderCreatedFromDialog(String orderId) {
		if (!TextUtils.isEmpty(orderId) && hasProgramKey()) {
			// The order id itself is stored as the value, and isOrderCreatedFromDialog compares it
			// back against the id it is given.
			AppPreferences.putString("order_created_from_dialog" + orderId + cachedProgramKey, orderId);
		}
	}

	public static void saveOrderCreateTime(String orderId, String krewId, String time) {
		AppPreferences.putString("order_create_time" + orderId + krewId, time);
	}

	public static void setOrderInQueueHidden(String orderId, String krewId) {
		AppPreferences.putBoolean("order_in_queue_hidden" + orderId + krewId, true);
	}

	public static void setPartOfCombined(String orderId, String krewId, boolean isPartOfCombined) {
		AppPreferences.putBoolean("is_part_of_combined" + orderId + krewId, isPartOfCombined);
	}

	public static void setPenaltyMsgShown(String carId, String krewId) {
		AppPreferences.putBoolean("penalty_msg_shown" + carId + krewId, true);
	}

	public static void setRestoreDepartureOnSelectCity() {
		AppPreferences.putBooleanNow("restore_departure_on_select_city", true);
	}

	public static void setSuggestedCrewRejected(String orderId, String crewId) {
		AppPreferences.putBoolean("suggested_crew_rejected" + orderId + crewId, true);
	}

	public static boolean isHoldSuccessMsgShown(String carId, String krewId) {
		return AppPreferences.getBooleanOrDefault("hold_success_msg_shown" + carId + krewId, false);
	}

	public static String getFeedbackPhotos(String orderId, String krewId) {
		return AppPreferences.getString("feedback_photos" + orderId + krewId);
	}

	/**
	 * Returns the set from AppPreferences as is; the add and remove methods copy it before
	 * changing it.
	 */
	public static Set getFinishedOrderIds() {
		return AppPreferences.getStringSet("finished_orders");
	}

	public static boolean isIAmComing(String orderId) {
		if (!TextUtils.isEmpty(orderId) && hasProgramKey()) {
			return AppPreferences.getBooleanOrDefault("i_am_coming_status" + orderId + cachedProgramKey, false);
		}
		// Reached both when orderId is empty and when no program key resolves, so false here does
		// not mean the flag was stored as false.
		return false;
	}

	public static String getLastChatMessageChangeTime(String orderId, String krewId) {
		return AppPreferences.getString("last_chat_message_change_time" + orderId + krewId);
	}

	public static boolean isOrderAccelerationDialogShown(String orderId, String krewId) {
		return AppPreferences.getBooleanOrDefault("order_acceleration_dialog_shown" + orderId + krewId, false);
	}

	/**
	 * Returns -1 when no start time has been saved for this order and crew, so callers can tell an
	 * unset time from a stored one.
	 */
	public static long getOrderAccelerationStartTime(String orderId, String krewId) {
		return AppPreferences.getLongOrDefault("order_acceleration_start_time" + orderId + krewId, -1);
	}

	/**
	 * True only when the stored value is non-empty and equals orderId ignoring case. An empty
	 * orderId, no program key or no stored entry all give false. For orderId "A15", a stored "a15"
	 * counts as a match.
	 */
	public static boolean isOrderCreatedFromDialog(String orderId) {
		if (!TextUtils.isEmpty(orderId) && hasProgramKey()) {
			final String createdFromOrderId = AppPreferences
					.getString("order_created_from_dialog" + orderId + cachedProgramKey);
			if (!TextUtils.isEmpty(createdFromOrderId)) {
				return createdFromOrderId.equalsIgnoreCase(orderId);
			}
		}
		return false;
	}

	public static String getOrderCreateTime(String orderId, String krewId) {
		return AppPreferences.getString("order_create_time" + orderId + krewId);
	}

	public static boolean isOrderInQueueHidden(String orderId, String krewId) {
		return AppPreferences.getBooleanOrDefault("order_in_queue_hidden" + orderId + krewId, false);
	}

	public static boolean isPartOfCombined(String orderId, String krewId) {
		return AppPreferences.getBoolean("is_part_of_combined" + orderId + krewId);
	}

	public static boolean isPenaltyMsgShown(String carId, String krewId) {
		return AppPreferences.getBooleanOrDefault("penalty_msg_shown" + carId + krewId, false);
	}

	public static boolean isRestoreDepartureOnSelectCity() {
		return AppPreferences.getBoolean("restore_departure_on_select_city");
	}

	public static boolean isSuggestedCrewRejected(String orderId, String crewId) {
		return AppPreferences.getBooleanOrDefault("suggested_crew_rejected" + orderId + crewId, false);
	}

	public static Set getNeedToShowCompletionOrderIds() {
		return AppPreferences.getStringSet("need_to_show_completion_order_ids");
	}

	/**
	 * Возвращаем tip для отербного заказа
	 */
	public static double getOrderTip(final String orderId, final String krewId) {
		// The key uses cachedProgramKey, as saveOrderTip does; the second argument is not used.
		// Without a saved tip the result is 0.0.
		return AppPreferences.getDoubleOrDefault("order_tip" + orderId + cachedProgramKey, 0.0);
	}

	public static Set getUntrackedOrderIds() {
		return AppPreferences.getStringSet("untracked_order_ids");
	}

	/**
	 * @return {@code true} если найден идентификатор программы: выбранный или
	 *         последний сохранённый в преференсах
	 */
	public static boolean hasProgramKey() {
		// The selected city key wins; the LastProgramKey preference is read only when it is null
		// or empty.
		cachedProgramKey = VtmCityManager.getInstance().getSelectedVtmKey();
		if (cachedProgramKey == null || cachedProgramKey.isEmpty()) {
			cachedProgramKey = AppPreferences.getString("LastProgramKey");
		}
		// cachedProgramKey is overwritten on every call, even when this returns false, and in that
		// case it is left null or empty.
		return !TextUtils.isEmpty(cachedProgramKey);
	}

}
