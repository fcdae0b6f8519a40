/*
 * Wraps the app's default SharedPreferences file with typed read and write helpers, and uses them
 * to wipe and rebuild that file when the installed version code changes. Every helper reaches the
 * same file through getPreferences, so all keys share one namespace. Plain writers use apply(),
 * which updates memory at once and writes to disk later, while the Now variants use commit() and
 * write before returning. migrateOnVersionChange must read every value it keeps before clearAll,
 * then write the values back and record the new version.
 */
package app.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.routes.RoutesState;
import app.vtm.selection.VtmCityManager;
import history.AddressHistoryStore;
import clientinfo.ClientInfoManager;
import storage.DataStorage;

import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider;
import com.zenrenix.obsavan.provider.application_provider.models.DarkMode;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.payment_provider.models.SavedCardId;
import com.zenrenix.obsavan.provider.payment_provider.models.SavedPaymentOption;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.obsavan.utils.ArrayUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public abstract class AppPreferences {

	/**
	 * The value can be read at once from this process, while the disk write happens in the
	 * background.
	 */
	public static void putLong(String key, long value) {
		final SharedPreferences.Editor editor = getPreferences().edit();
		editor.putLong(key, value);
		editor.apply();
	}

	/**
	 * Uses commit(), so the value is on disk when this returns; the boolean that commit() returns
	 * is ignored, so a failed write goes unnoticed.
	 */
	public static void putLongNow(String key, long value) {
		final SharedPreferences.Editor editor = getPreferences().edit();
		editor.putLong(key, value);
		editor.commit();
	}

	public static void putStringSet(String key, Set<String> value) {
		final SharedPreferences.Editor editor = getPreferences().edit();
		editor.putStringSet(key, value);
		editor.apply();
	}

	public static void putString(String key, String value) {
		final SharedPreferences.Editor editor = getPreferences().edit();
		editor.putString(key, value);
		editor.apply();
	}

	public static void putStringNow(String key, String value) {
		final SharedPreferences.Editor editor = getPreferences().edit();
		editor.putString(key, value);
		editor.commit();
	}


	public static void putBoolean(String key, boolean value) {
		final SharedPreferences.Editor editor = getPreferences().edit();
		editor.putBoolean(key, value);
		editor.apply();
	}

	public static void putBooleanNow(String key, boolean value) {
		final SharedPreferences.Editor editor = getPreferences().edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	public static void putFloat(String key, float value) {
		final SharedPreferences.Editor editor = getPreferences().edit();
		editor.putFloat(key, value);
		editor.apply();
	}

	public static void putInt(String key, int value) {
		final SharedPreferences.Editor editor = getPreferences().edit();
		editor.putInt(key, value);
		editor.apply();
	}

	public static void putIntNow(String key, int value) {
		final SharedPreferences.Editor editor = getPreferences().edit();
		editor.putInt(key, value);
		editor.commit();
	}

	/** Writes what apply() still holds in memory to disk now. */
	public static void commitPending() {
		getPreferences().edit().commit();
	}

	/**
	 * After removal, each reader falls back to its default: for example, getLong2 gives -1 and
	 * getString2 gives an empty string.
	 */
	public static void remove(String key) {
		final SharedPreferences.Editor editor = getPreferences().edit();
		editor.remove(key);
		editor.apply();
	}

	public static void removeNow(String key) {
		final SharedPreferences.Editor editor = getPreferences().edit();
		editor.remove(key);
		editor.commit();
	}

	/**
	 * Also drops the stored AppVersion, so isVersionChanged returns true afterwards until
	 * AppVersion is written again.
	 */
	public static void clearAll() {
		final SharedPreferences.Editor editor = getPreferences().edit();
		editor.clear();
		editor.apply();
	}

	/**
	 * Keeps four values and clears everything else. A key that was absent comes back holding its
	 * default rather than staying absent: a missing AppVersion is read as -1 and written back as
	 * -1. The key then exists, but isVersionChanged still returns true unless the installed code
	 * is -1.
	 */
	public static void resetKeepingSession() {
		String programKey = AppPreferences.getString2("LastProgramKey");
		String selectedCity = AppPreferences.getString2("selectedCity");
		String pushToken = AppPreferences.getString2("PushToken");
		int appVersion = AppPreferences.getInt2("AppVersion");

		// Each put below uses its own editor after the clear, and apply() updates memory in call
		// order, so these four writes land on top of the cleared state.
		AppPreferences.clearAll();

		AppPreferences.putString("LastProgramKey", programKey);
		AppPreferences.putString("selectedCity", selectedCity);
		AppPreferences.putString("PushToken", pushToken);
		AppPreferences.putInt("AppVersion", appVersion);
	}

	public static boolean getBoolean2(String key) {
		SharedPreferences sharedPreferences = getPreferences();
		return sharedPreferences.getBoolean(key, false);
	}

	// The same reads under the names most callers use.
	public static boolean getBoolean(String key) {
		return getBoolean2(key);
	}

	/**
	 * Unlike the one-argument form, this lets the caller choose the fallback.
	 */
	public static boolean getBoolean(String key, boolean defValue) {
		return getBooleanOrDefault(key, defValue);
	}

	public static int getInt(String key) {
		return getInt2(key);
	}

	public static long getLong(String key) {
		return getLong2(key);
	}

	public static String getString(String key) {
		return getString2(key);
	}

	public static Set<String> getStringSet(String key) {
		return getStringSet2(key);
	}

	public static boolean getBooleanOrDefault(String key, boolean defValue){
		SharedPreferences sharedPreferences = getPreferences();
		return sharedPreferences.getBoolean(key, defValue);
	}

	/**
	 * Both the stored value and the default pass through float precision: a default of 0.1 comes
	 * back as about 0.10000000149.
	 */
	public static double getDoubleOrDefault(String key, double defValue){
		return getPreferences().getFloat(key, (float) defValue);
	}

	public static int getInt2(String key) {
		SharedPreferences sharedPreferences = getPreferences();
		return sharedPreferences.getInt(key, -1);
	}

	public static int getIntOrDefault(String key, int defValue){
		return getPreferences().getInt(key, defValue);
	}

	public static long getLong2(String key) {
		SharedPreferences sharedPreferences = getPreferences();
		return sharedPreferences.getLong(key, -1);
	}

	public static long getLongOrDefault(String key, long defValue){
		return getPreferences().getLong(key, defValue);
	}

	/**
	 * Looked up from the application instance on each call rather than cached.
	 */
	public static SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(ObsavanApplication.instance());
	}
	/**
	 * Pairs every non-null VtmInfo key with every non-null client and reads the string stored
	 * under the prefix plus that key plus the client id; for key A and client 7 the key is
	 * selected_payment_type0A7. Returns null rather than an empty list when either source list is
	 * null or empty, or when no pair has a stored value.
	 */
	@Nullable
	public static List<SavedCardId> getSavedCardIds(){
		List<VtmInfo> vtmList = VtmCityManager.getInstance().getVtmList();
		List<ClientInfo> clients = ClientInfoManager.getInstance().getClients();
		if (ArrayUtils.isNullOrEmpty(vtmList) || ArrayUtils.isNullOrEmpty(clients)){
			return null;
		}

		List<SavedCardId> list = new ArrayList<>();
		for (VtmInfo vtmInfo : vtmList){
			if (vtmInfo == null){
				continue;
			}
			String key = vtmInfo.getKey();
			for (ClientInfo info : clients){
				if (info == null){
					continue;
				}
				// getString2 never returns null, so an absent key gives an empty string and the
				// pair is skipped.
				String cardId = getString2("selected_payment_type0" + key + info.getId());
				if (!cardId.isEmpty()){
					list.add(new SavedCardId(info.getId(), cardId, key));
				}
			}
		}
		return !ArrayUtils.isNullOrEmpty(list) ? list : null;
	}

	/**
	 * Walks the same pairs and key layout as getSavedCardIds but builds SavedPaymentOption
	 * entries; null means nothing was found.
	 */
	@Nullable
	public static List<SavedPaymentOption> getSavedPaymentOptions(){
		List<VtmInfo> vtmList = VtmCityManager.getInstance().getVtmList();
		List<ClientInfo> clients = ClientInfoManager.getInstance().getClients();
		if (ArrayUtils.isNullOrEmpty(vtmList) || ArrayUtils.isNullOrEmpty(clients)){
			return null;
		}

		List<SavedPaymentOption> list = new ArrayList<>();
		for (VtmInfo vtmInfo : vtmList){
			if (vtmInfo == null){
				continue;
			}
			String key = vtmInfo.getKey();
			for (ClientInfo info : clients){
				if (info == null){
					continue;
				}
				String option = getString2("selected_payment_type0" + key + info.getId());
				if (!option.isEmpty()){
					list.add(new SavedPaymentOption(info.getId(), option, key));
				}
			}
		}
		return !ArrayUtils.isNullOrEmpty(list) ? list : null;
	}

	/**
	 * A missing key gives Collections.emptySet(), which cannot be modified, so callers must copy
	 * it before adding to it.
	 */
	@NotNull
	public static Set<String> getStringSet2(String key) {
		SharedPreferences sharedPreferences = getPreferences();
		return sharedPreferences.getStringSet(key, Collections.emptySet());
	}

	@NotNull
	public static String getString2(String key) {
		SharedPreferences sharedPreferences = getPreferences();
		return sharedPreferences.getString(key, "");
	}

	public static int getAppVersionCode(Context context) throws PackageManager.NameNotFoundException {
		PackageManager manager = context.getPackageManager();
		PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
		return info.versionCode;
	}

	// After an app update, wipes the preferences but keeps the listed session and user values
	public static void migrateOnVersionChange() {

		// Runs only once per version: the AppVersion write near the end makes this check false on
		// the next call, unless the preferences are cleared again.
		if (!AppPreferences.isVersionChanged()) {
			return;
		}

		// Every kept value must be read here, before clearAll below, or it is lost. Absent strings
		// read as empty and are written back as empty strings unless a TextUtils.isEmpty check
		// skips them.
		final String authToken = AppPreferences.getString2("AuthToken");
		final String phoneNumber = AppPreferences.getString2("PhoneNumber");
		final String userName = AppPreferences.getString2("UserName");
		final String programKey = AppPreferences.getString2("LastProgramKey");

		final String selectedCity = AppPreferences.getString2("selectedCity");

		final String pushToken = AppPreferences.getString2("PushToken");
		final boolean pushTokenProcessed = AppPreferences.getBoolean2("PushTokenProcessed");

		final String prefferedCrewGroupType = AppPreferences.getString2("PreferdeCrewGroupType");
		final String appId = AppPreferences.getString2("AppId");
		final String addressesHistory = AppPreferences.getString2("AddressesHistory");

		// -1 means the value was never stored; the restore below writes it back only when it is 0
		// or more.
		final int privacyPolicyVersion = AppPreferences.getInt2("PrivacyPolicyVersion");

		// The invite code's key embeds the phone number and program key, so it is looked up only
		// when both are non-empty, and it is restored under the same composed key.
		String invitePromoCode = "";
		if (!TextUtils.isEmpty(phoneNumber) && !TextUtils.isEmpty(programKey)) {
			invitePromoCode = getString2("InvitePromoCode" + phoneNumber + programKey);
		}

		final int ordersCounter = getIntOrDefault("OrdersCounter", 0);
		final long ordersCounterChangeTs = getLongOrDefault("OrdersCounterChangeTs", 0L);

		final int referralShareCounter = getIntOrDefault("ReferralShareCounter", 0);
		final long referralShareCounterChangeTs = getLongOrDefault("ReferralShareCounterChangeTs", 0L);

		final int promoApplyCounter = getIntOrDefault("PromoApplyCounter", 0);
		final long promoApplyCounterChangeTs = getLongOrDefault("PromoApplyCounterChangeTs", 0L);

		final int OrdersCounter = getIntOrDefault("PromoApplyCounter", 0);
		final long OrdersCounterChangeTs = getLongOrDefault("PromoApplyCounterChangeTs", 0L);

		final double ordersTotalAmount = getDoubleOrDefault("OrdersTotalAmount", 0.0);
		final long ordersTotalAmountChangeTs = getLongOrDefault("OrdersTotalAmountChangeTs", 0L);

		final boolean isReferralObtained = getBooleanOrDefault("ReferralObtained", false);
		final String installReferrer = getString2("InstallReferrer");
		final boolean isReferralProcessed = getBooleanOrDefault("ReferralProcessed", false);

		final boolean firstRunExists = getBooleanOrDefault("FirstRunExists", false);
		final int runCounter = getIntOrDefault("RunCounter", 0);
		final Set<String> finishedOrders = getStringSet2("finished_orders");
		final Set<String> finishedBundles = getStringSet2("finished_bundles");
		final long unreadNewsNum = getLongOrDefault("unread_news_num" + programKey, 0L);
		final boolean needToShowRateAppDialog = getBooleanOrDefault("NeedToShowRateAppDialog", true);
		final String selectedLanguageCode = getString2("SelectedLanguageCode");
		final String userPin = getString2("UserPin");
		final boolean useFinderPrint = getBooleanOrDefault("UseFingerPrint", false);
		final boolean useWord = getBooleanOrDefault("Word", false);
		// Defaults to the ordinal of DarkMode.SYSTEM and is written back unconditionally, so the
		// key exists after migration even if it did not exist before.
		final int useDarkMode = getIntOrDefault("useDarkMode", DarkMode.SYSTEM.ordinal());
		final String profileImageDate = getString2("ProfileImageDateTime");
		final String profileImageHash = getString2("ProfileImageHash");
		final String phoneInputParamCode = getString2("PhoneInputParamCode");
		final int clientId = getIntOrDefault("client_id", -1);
		final String AgreementsId = getString2("AgreementsId");
		final boolean isFirstLoadDone = getBooleanOrDefault("FirstLoadDone", false);
		// Both lists depend on the current VtmInfo and client lists; if either list is empty at
		// this point, no payment selection survives the wipe.
		final List<SavedPaymentOption> options = getSavedPaymentOptions();
		final List<SavedCardId> cardIds = getSavedCardIds();

		clearAll();

		putString("AuthToken", authToken);
		putString("PhoneNumber", phoneNumber);
		putString("UserName", userName);
		putString("LastProgramKey", programKey);
		putString("selectedCity", selectedCity);
		putString("PushToken", pushToken);
		putBoolean("PushTokenProcessed", pushTokenProcessed);
		putString("PreferdeCrewGroupType", prefferedCrewGroupType);
		putString("AppId", appId);
		if (privacyPolicyVersion > -1) {
			putInt("PrivacyPolicyVersion", privacyPolicyVersion);
		}
		AddressHistoryStore.save(addressesHistory);
		if (!TextUtils.isEmpty(invitePromoCode)) {
			putString("InvitePromoCode" + phoneNumber + programKey, invitePromoCode);
		}
		if (!TextUtils.isEmpty(selectedLanguageCode)) {
			putString("SelectedLanguageCode", selectedLanguageCode);
		}

		putInt("OrdersCounter", ordersCounter);
		putLong("OrdersCounterChangeTs", ordersCounterChangeTs);
		putInt("ReferralShareCounter", referralShareCounter);
		putLong("ReferralShareCounterChangeTs", referralShareCounterChangeTs);
		putInt("PromoApplyCounter", promoApplyCounter);
		putLong("PromoApplyCounterChangeTs", promoApplyCounterChangeTs);
		putInt("PromoApplyCounter", OrdersCounter);
		putLong("PromoApplyCounterChangeTs", OrdersCounterChangeTs);
		putFloat("OrdersTotalAmount", (float) ordersTotalAmount);
		putLong("OrdersTotalAmountChangeTs", ordersTotalAmountChangeTs);
		putBoolean("ReferralObtained", isReferralObtained);
		putBoolean("ReferralProcessed", isReferralProcessed);

		putBoolean("FirstRunExists", firstRunExists);
		putInt("RunCounter", runCounter);
		putBoolean("NeedToShowRateAppDialog", needToShowRateAppDialog);
		// These two are written only when true, so a false value leaves the key absent and readers
		// get false by default.
		if (useFinderPrint) putBoolean("UseFingerPrint", true);
		if (useWord) putBoolean("Word", true);
		if (!TextUtils.isEmpty(installReferrer)) {
			putString("InstallReferrer", installReferrer);
		}

		// Zero counts and empty sets are not written back, so those keys stay absent.
		if (unreadNewsNum > 0L) {
			AppPreferences.putLong("unread_news_num" + programKey, unreadNewsNum);
		}
		if (finishedOrders != null && !finishedOrders.isEmpty()) {
			putStringSet("finished_orders", finishedOrders);
		}
		if (finishedBundles != null && !finishedBundles.isEmpty()) {
			putStringSet("finished_bundles", finishedBundles);
		}
		if (!TextUtils.isEmpty(userPin)) {
			putString("UserPin", userPin);
		}
		putInt("useDarkMode", useDarkMode);
		if (!TextUtils.isEmpty(profileImageDate)) {
			putString("ProfileImageDateTime", profileImageDate);
		}
		if (!TextUtils.isEmpty(profileImageHash)) {
			putString("ProfileImageHash", profileImageHash);
		}
		if (!TextUtils.isEmpty(phoneInputParamCode)) {
			putString("PhoneInputParamCode", phoneInputParamCode);
		}
		// Only positive client ids are kept, so both the -1 default and 0 are dropped.
		if (clientId > 0) {
			putInt("client_id", clientId);
		}
		if (!TextUtils.isEmpty(AgreementsId)) {
			putString("AgreementsId", AgreementsId);
		}
		// Both save methods write the same composed keys, so for any key found in both lists,
		// saveCardIds, which runs second, sets the final value.
		if (!ArrayUtils.isNullOrEmpty(options)){
			savePaymentOptions(options);
		}
		if (!ArrayUtils.isNullOrEmpty(cardIds)){
			saveCardIds(cardIds);
		}
		putBoolean("FirstLoadDone", isFirstLoadDone);

		ApplicationProvider.getInstance().onPaymentSignal();

		Context context = ObsavanApplication.instance();
		// Recording the current version code here is what stops the migration from repeating. If
		// the package lookup fails, a RuntimeException is thrown after all the other values have
		// already been rewritten.
		try {
			putInt("AppVersion", getAppVersionCode(context));
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}

		// The program key captured before the wipe is passed to DataStorage and RoutesState last,
		// after all preferences are restored.
		DataStorage.getInstance().applyProgramKey(programKey);
		RoutesState.getInstance().log(programKey);
	}

	/**
	 * Returns true when no version was ever stored, which covers a fresh install and any state
	 * after clearAll. Returns false when the package lookup fails, so the migration is skipped.
	 * For example, a stored 41 with 42 installed gives true.
	 */
	public static boolean isVersionChanged() {

		SharedPreferences sharedPreferences = getPreferences();
		boolean result = false;

		if (!sharedPreferences.contains("AppVersion")) {
			return true;
		}

		Context context = ObsavanApplication.instance();
		int appVersionCode;
		try {
			appVersionCode = getAppVersionCode(context);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}

		int prevAppVersionCode = getInt2("AppVersion");
		if (prevAppVersionCode != appVersionCode) {
			result = true;
		}
		return result;
	}

	/**
	 * Writes each non-null entry under the prefix plus currentVtmKey plus userId, the layout
	 * getSavedCardIds reads; a null or empty list writes nothing.
	 */
	public static void saveCardIds(@Nullable List<SavedCardId> cardIds){
		if (ArrayUtils.isNullOrEmpty(cardIds)){
			return;
		}

		for (SavedCardId cardId : cardIds){
			if (cardId != null){
				putString("selected_payment_type0" + cardId.currentVtmKey + cardId.userId, cardId.cardId);
			}
		}
	}

	public static void savePaymentOptions(@Nullable List<SavedPaymentOption> options){
		if (ArrayUtils.isNullOrEmpty(options)){
			return;
		}

		for (SavedPaymentOption sOption : options){
			if (sOption != null){
				putString("selected_payment_type0" + sOption.currentVtmKey + sOption.userId, sOption.paymentOption);
			}
		}
	}
}
