/*
 * Persists referral, link and promo code state through AppPreferences. Most values are scoped per
 * account by appending accountId and companyId to the key; each such accessor first calls
 * refreshAccountKeys, and when either id is empty the getters return "", false or 0 and the
 * writers do nothing. Other keys, such as the promo code, the shared ref code, the
 * link-from-intent values and the rate dialog flag, are shared across accounts. Promo codes live
 * as a set of JSON strings under PromoCodes, parsed and re-indexed on read by getPromoCodes.
 */
package referral;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.zenrenix.obsavan.provider.promotion_provider.models.PromoCode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.preferences.AppPreferences;
import app.vtm.selection.VtmCityManager;
import config.AuthManager;

public abstract class ReferralPrefs {

    /**
     * Shared state overwritten by every refreshAccountKeys call; it holds whatever was loaded
     * last, even when that call returned false.
     */
    public static String accountId;
    public static String companyId;

    // Loads the current account and VTM ids that scope the per-account keys
    public static boolean refreshAccountKeys() {
        accountId = AuthManager.getInstance().getStoredLogin();
        companyId = VtmCityManager.getInstance().getSelectedVtmKey();

        // True only when both the stored login and the selected VTM key are non-empty; the
        // per-account accessors below read or write nothing otherwise.
        return !TextUtils.isEmpty(accountId) && !TextUtils.isEmpty(companyId);
    }

    /**
     * Uses the ids as last loaded, so callers refresh them first; with account "a" and company "c"
     * the key is InvitePromoCodeac.
     */
    public static String buildInvitePromoCodeKey() {
        return "InvitePromoCode" + accountId + companyId;
    }

    public static boolean isRefShown() {
        if (refreshAccountKeys()) {
            return AppPreferences.getBooleanOrDefault("RefWasShown" + accountId + companyId, false);
        } else {
            return false;
        }
    }

    public static String getRefCheckedForOrder() {
        if (refreshAccountKeys()) {
            return AppPreferences.getString2("RefWasCheckedForOrder" + accountId + companyId);
        } else {
            return "";
        }
    }

    public static String getLinkType() {
        if (refreshAccountKeys()) {
            return AppPreferences.getString2("LinkType" + accountId + companyId);
        } else {
            return "";
        }
    }

    public static String getPromoCode() {
        return AppPreferences.getString2("PromoCode");
    }

    /**
     * setRefCodeForSharing stores phone followed by code, and this strips the phone again, so
     * phone 555 with stored 555ABC gives ABC; it returns null when no phone is stored or the
     * stored value does not start with the current phone.
     */
    public static String getRefCodeForSharingSuffix() {
        String phone = AuthManager.getInstance().getStoredPhone();
        String refCode = AppPreferences.getString2("RefCodeForSharing");

        if (!TextUtils.isEmpty(phone) && refCode.indexOf(phone) == 0) {
            return refCode.replace(phone, "");
        }

        return null;
    }

    public static String getInvitePromoCode() {
        if (refreshAccountKeys()) {
            return AppPreferences.getString2(buildInvitePromoCodeKey());
        } else {
            return "";
        }
    }

    public static long getLastSharedDate() {
        if (refreshAccountKeys()) {
            return AppPreferences.getLongOrDefault("RefLastSharedDate" + accountId + companyId, 0);
        }
        return 0;
    }

    public static long getLastShownDate() {
        if (refreshAccountKeys()) {
            return AppPreferences.getLongOrDefault("RefLastShownDate" + accountId + companyId, 0);
        } else {
            return 0;
        }
    }

    public static boolean isLastShownByPush() {
        return AppPreferences.getBooleanOrDefault("RefLastShownByPush", false);
    }

    public static String getLinkCodeFromIntent() {
        return AppPreferences.getString2("RefLinkCodeFromIntent");
    }

    /**
     * Both the opened flag and a non-empty link code are required; setAppOpenedFromLink(false)
     * empties the code, so this then returns false.
     */
    public static boolean hasOpenedFromLinkWithCode() {
        return AppPreferences.getBoolean2("RefAppWasOpenedFromLink") &&
                !TextUtils.isEmpty(getLinkCodeFromIntent());
    }

    public static String getLinkVtmFromIntent() {
        return AppPreferences.getString2("RefLinkVtmFromIntent");
    }

    public static int getOrdersCounter() {
        if (refreshAccountKeys()) {
            return AppPreferences.getIntOrDefault("RefOrdersCounter" + accountId + companyId, 0);
        } else {
            return 0;
        }
    }

    /**
     * Each non-empty entry is parsed into a PromoCode, given the next index in the set's iteration
     * order and serialized again; entries that parse to null are dropped without using an index,
     * so three valid entries get 0, 1 and 2. The result is a new HashSet and is not written back.
     */
    public static Set getPromoCodes() {
        Set set = loadPromoCodeSet();
        List<String> json = new ArrayList<>(set.size());
        if (!set.isEmpty()) {
            Gson gson = new Gson();
            int index = 0;
            for (Object jsonObject : set) {
                String stringJson = (String) jsonObject;
                if (stringJson != null && !stringJson.isEmpty()) {
                    PromoCode data = PromoCode.fromGson(stringJson, gson);
                    if (data != null) {
                        data.setIndex(index);
                        json.add(data.toGson(gson));
                        index++;
                    }
                }
            }
            return new HashSet<>(json);
        } else {
            return new HashSet();
        }
    }

    public static boolean hasPromoCode() {
        return !TextUtils.isEmpty(getPromoCode());
    }

    public static boolean hasRefCodeForSharing() {
        return !TextUtils.isEmpty(getRefCodeForSharingSuffix());
    }

    public static boolean hasInvitePromoCode() {
        return !TextUtils.isEmpty(getInvitePromoCode());
    }

    /**
     * Defaults to true until markRateAppDialogShown stores false.
     */
    public static boolean isRateAppDialogNeeded() {
        return AppPreferences.getBooleanOrDefault("NeedToShowRateAppDialog", true);
    }

    public static void setRefShown(final boolean isShown) {
        if (refreshAccountKeys()) {
            AppPreferences.putBoolean("RefWasShown" + accountId + companyId, isShown);
        }
    }

    public static void setRefCheckedForOrder(String value) {
        if (refreshAccountKeys()) {
            AppPreferences.putString("RefWasCheckedForOrder" + accountId + companyId, value);
        }
    }

    public static void setLinkType(String value) {
        if (refreshAccountKeys()) {
            AppPreferences.putString("LinkType" + accountId + companyId, value);
        }
    }

    public static void setPromoCode(String value) {
        AppPreferences.putString("PromoCode", value);
    }

    /**
     * The code is stored behind the phone prefix that getRefCodeForSharingSuffix strips; with no
     * stored phone nothing is written.
     */
    public static void setRefCodeForSharing(String value) {
        String phone = AuthManager.getInstance().getStoredPhone();
        if (!TextUtils.isEmpty(phone)) {
            final String refCodeForSharing = phone + value;
            AppPreferences.putString("RefCodeForSharing", refCodeForSharing);
        }
    }

    public static void setInvitePromoCode(String value) {
        if (refreshAccountKeys()) {
            AppPreferences.putString(buildInvitePromoCodeKey(), value);
        }
    }

    public static void setLastSharedDate(long date) {
        if (refreshAccountKeys()) {
            AppPreferences.putLong("RefLastSharedDate" + accountId + companyId, date);
        }
    }

    public static void setLastShownDate(long date) {
        if (refreshAccountKeys()) {
            AppPreferences.putLong("RefLastShownDate" + accountId + companyId, date);
        }
    }

    public static void setRefLastShownByPush(final boolean isShownByPush) {
        AppPreferences.putBoolean("RefLastShownByPush", isShownByPush);
    }

    public static void setLinkCodeFromIntent(String value) {
        AppPreferences.putString("RefLinkCodeFromIntent", value);
    }

    public static void setAppOpenedFromLink(boolean value) {
        // Turning the flag off also empties the stored link code and VTM values before the flag is
        // saved.
        if (!value) {
            clearLinkCodes();
        }
        AppPreferences.putBoolean("RefAppWasOpenedFromLink", value);
    }

    public static void setLinkVtmFromIntent(String value) {
        AppPreferences.putString("RefLinkVtmFromIntent", value);
    }

    public static void setOrdersCounter(int counter) {
        if (refreshAccountKeys()) {
            AppPreferences.putInt("RefOrdersCounter" + accountId + companyId, counter);
        }
    }

    /**
     * getOrdersCounter refreshes the ids again and reads the same key, so a counter of 3 becomes
     * 4; at Integer.MAX_VALUE the int addition wraps to Integer.MIN_VALUE.
     */
    public static void incrementOrdersCounter() {
        if (refreshAccountKeys()) {
            int counter = getOrdersCounter();
            AppPreferences.putInt("RefOrdersCounter" + accountId + companyId, counter + 1);
        }
    }

    /**
     * Goes through getPromoCodes, so stored entries are rewritten in their re-indexed form while
     * the new json is added unchanged; a string already in the set is not duplicated.
     */
    public static void addPromoCode(final String json) {
        if (json != null && !json.isEmpty()) {
            Set set = getPromoCodes();
            set.add(json);
            AppPreferences.putStringSet("PromoCodes", set);
        }
    }

    /**
     * Each element must be a PromoCode or the cast throws ClassCastException; a null or empty list
     * removes the key instead of storing an empty set.
     */
    public static void savePromoCodes(List promocodes) {
        Set set = new HashSet();
        Gson gson = new Gson();
        if (promocodes != null) {
            for (Object tt : promocodes) {
                set.add(gson.toJson((PromoCode) tt));
            }
            if (!set.isEmpty()) {
                AppPreferences.putStringSet("PromoCodes", set);
            } else {
                AppPreferences.remove("PromoCodes");
            }
        } else {
            AppPreferences.remove("PromoCodes");
        }
    }

    public static void clearInviteCode() {
        if (refreshAccountKeys()) {
            AppPreferences.remove(buildInvitePromoCodeKey());
        }
    }

    public static void clearPromoCodes() {
        AppPreferences.remove("PromoCodes");
    }

    /**
     * Works on the raw stored set, not the re-indexed one, so json must match a stored string
     * exactly; a string that is not present leaves the set contents as they were.
     */
    public static void removePromoCode(final String json) {
        if (json != null && !json.isEmpty()) {
            Set set = loadPromoCodeSet();

            set.remove(json);
            AppPreferences.remove("PromoCodes");
            AppPreferences.putStringSet("PromoCodes", set);
        }
    }

    public static void clearLinkCodes() {
        AppPreferences.putString("RefLinkCodeFromIntent", "");
        AppPreferences.putString("RefLinkVtmFromIntent", "");
    }

    /**
     * Writes an empty string instead of removing the key, so getLinkType then returns an empty
     * string.
     */
    public static void clearLinkType() {
        if (refreshAccountKeys()) {
            AppPreferences.putString("LinkType" + accountId + companyId, "");
        }
    }

    public static void markRateAppDialogShown() {
        AppPreferences.putBoolean("NeedToShowRateAppDialog", false);
    }

    /**
     * Never returns null: a missing set becomes a new empty HashSet.
     */
    public static Set loadPromoCodeSet() {
        Set<String> promoCodes = AppPreferences.getStringSet2("PromoCodes");
        if (promoCodes != null) {
            return promoCodes;
        } else {
            return new HashSet();
        }
    }
}
