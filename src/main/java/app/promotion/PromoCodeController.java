/*
 * Keeps promo and referral code state behind one lazily created shared controller, with persistent
 * values held in ReferralPrefs and settings read from ReferralConfig. Promo codes come in through
 * loadPromoCodes, which fetches them for a city, stores them as kind "promo" entries and then
 * drops a selected code that no longer matches any stored one. Lookups such as findPromoCode,
 * getPromoType and getPromoAmount reparse the stored set on each call and match the selected code
 * case-insensitively. Translation lookups parse JSON objects from ReferralConfig, key them by the
 * text before the first '-' and fall back to a default string. Call onCodesReloadStarted before
 * subscribing to loadPromoCodes so the loading flag stays set until the Single ends.
 */
package app.promotion;

import obsavan.analytics.AnalyticsTracker;
import app.order.OrderFacade;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.obsavan.provider.promotion_provider.internal.PromotionCodeChecker;
import com.zenrenix.obsavan.provider.promotion_provider.internal.PromotionManager;
import com.zenrenix.obsavan.provider.promotion_provider.internal.PromoCodeStorage;
import com.zenrenix.obsavan.provider.promotion_provider.internal.PromoPopupPolicy;
import com.zenrenix.obsavan.provider.promotion_provider.internal.ReferralLinkHandler;
import com.zenrenix.obsavan.provider.promotion_provider.models.CodeResponse;
import com.zenrenix.obsavan.provider.promotion_provider.models.CompareTaxiLink;
import com.zenrenix.obsavan.provider.promotion_provider.models.PartnerLink;
import com.zenrenix.obsavan.provider.promotion_provider.models.PromoCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import clientinfo.ClientInfoManager;

import referral.ReferralCodeHelper;
import referral.ReferralConfig;
import referral.ReferralPrefs;
import io.reactivex.rxjava3.core.Single;

public class PromoCodeController {

    /**
     * Volatile so that a thread passing the unsynchronized null check in getInstance sees a fully
     * constructed controller.
     */
    public static volatile PromoCodeController instance;

    /**
     * Helper objects are created with each controller and live as long as it does.
     */
    public final ReferralLinkHandler deepLinks = new ReferralLinkHandler();
    public final PromotionCodeChecker codeChecker = new PromotionCodeChecker();
    public final PromoPopupPolicy orderCodes = new PromoPopupPolicy();
    public final PromoCodeStorage codeStorage = new PromoCodeStorage();
    /**
     * Has no setter in this class; it is public, so it can be written directly, and isPromoEnabled
     * only reads it.
     */
    public boolean promoEnabled;
    public boolean promoReady;

    /**
     * Double-checked locking: the lock is taken only while instance is still null, and the second
     * check stops two racing threads from each creating a controller.
     */
    public static PromoCodeController getInstance() {
        if (instance == null) {
            synchronized (PromoCodeController.class) {
                if (instance == null) {
                    instance = new PromoCodeController();
                }
            }
        }
        return instance;
    }
    
    /**
     * Nothing runs until subscription; the blocking fetch then runs on the subscriber's scheduler,
     * its result is stored via storePromoResponses, and doFinally clears codesLoading on success,
     * error or disposal alike. A fetch exception reaches the subscriber as an error and leaves
     * stored codes untouched.
     */
    public Single loadPromoCodes(int cityId) {
        return Single
                .fromCallable(() -> fetchPromoCodes(cityId))
                .map(responses -> storePromoResponses(responses))
                .doFinally(() -> codesLoading = false);
    }

    /** Set while the promo code screen reloads the codes. */
    public boolean codesLoading;

    /**
     * Must be called before subscribing to loadPromoCodes; only that Single's doFinally resets the
     * flag.
     */
    public void onCodesReloadStarted() {
        codesLoading = true;
    }

    public boolean isPromoCheckInProgress() {
        return codesLoading;
    }

    // Stores the received codes as promo codes and drops a selection that is no longer available.
    public final List storePromoResponses(List responseList) {
        if (!responseList.isEmpty()) {
            List promoCodeList = new ArrayList();
            for (Object obj : responseList) {
                CodeResponse variableResponse = (CodeResponse) obj;
                if (variableResponse != null && variableResponse.getName() != null) {
                    variableResponse.setCode(variableResponse.getName());
                    variableResponse.setKind("promo");
                    promoCodeList.add(new PromoCode(variableResponse, 0));
                }
            }
            ReferralPrefs.savePromoCodes(promoCodeList);
        } else {
            ReferralPrefs.savePromoCodes(new ArrayList());
        }
        validateSelectedCode();
        return responseList;
    }

    /**
     * Looks up the instructions text for a key by its prefix, e.g. "ru-RU" reads the "ru" entry.
     * Falls back to getReferralCodeInstructions when the map is empty, the key is null or empty,
     * or the match is missing or empty.
     */
    public String resolveValueA(String key) {
        Map translations = this.buildPromoMapAlt();
        if(!translations.isEmpty()) {
            if(key != null && !key.isEmpty()) {
                String result = (String)translations.get(this.stripSuffix(key));
                if(result != null && !result.isEmpty()) {
                    return result;
                }
            }
            return ReferralConfig.getReferralCodeInstructions();
        }

        return ReferralConfig.getReferralCodeInstructions();
    }

    // Returns the part of the key before the first '-'.
    public final String stripSuffix(String value) {
        // Null and empty input come back unchanged; "-x" yields "" and "en" with no dash yields
        // "en".
        if(value == null || value.isEmpty()) {
            return value;
        }

        int dashIndex = value.indexOf("-");
        if(dashIndex != -1) {
            return value.substring(0, dashIndex);
        }

        return value;
    }

    public void clearStoredCodes() {
        ReferralPrefs.markRateAppDialogShown();
    }

    /**
     * Removes each stored code whose kind is not "promo", identifying it in storage by its Gson
     * JSON form.
     */
    public void removeNonPromoCodes() {
        List promoCodesList = getPromoCodes();
        for (Object obj : promoCodesList) {
            PromoCode promoCode = (PromoCode) obj;
            if (promoCode != null && !promoCode.getKind().equals("promo")) {
                ReferralPrefs.removePromoCode(promoCode.toGson(new Gson()));
            }
        }
    }

    public Single<CodeResponse> checkPromoCode(String code) {
        return codeChecker.checkCodeSingle(code);
    }

    /**
     * Returns the first stored, non-empty code equal to the argument ignoring case, e.g. "abc"
     * finds "ABC"; null or empty input returns null without reading storage.
     */
    public PromoCode findPromoCode(String code) {
        if (code == null || code.isEmpty()) {
            return null;
        }
        List promoCodes = getPromoCodes();
        if (promoCodes != null && !promoCodes.isEmpty()) {
            for (Object obj : promoCodes) {
                PromoCode promo = (PromoCode) obj;
                if (promo != null && !promo.isEmpty() && promo.getCode() != null && promo.getCode().equalsIgnoreCase(code)) {
                    return promo;
                }
            }
        }
        return null;
    }

    public void savePromoCode(PromoCode promoCode) {
        if (promoCode != null) {
            if (!promoCode.isEmpty()) {
                List finalCodeList = getPromoCodes();
                String promoJson = promoCode.toGson(new Gson());
                // Duplicates are judged by PromoCode.equals against the freshly parsed list, so an
                // equal code is not added twice.
                if (promoJson != null && !promoJson.isEmpty() && !finalCodeList.contains(promoCode)) {
                    ReferralPrefs.addPromoCode(promoJson);
                }
            }
        }
    }

    /**
     * An empty string is the "no selection" value that isCodeSelected and validateSelectedCode
     * test for.
     */
    public void clearSelectedCode() {
        ReferralPrefs.setPromoCode("");
    }

    public String getSelectedCode() {
        return ReferralPrefs.getPromoCode();
    }

    public boolean isCodeSelected() {
        return !TextUtils.isEmpty(getSelectedCode());
    }

    /**
     * With no selection or no matching code, the type is "" and getPromoAmount below returns 0.
     */
    public String getPromoType() {
        PromoCode promo = findPromoCode(getSelectedCode());
        return promo != null ? promo.getKind() : "";
    }

    public double getPromoAmount() {
        PromoCode promo = findPromoCode(getSelectedCode());
        return promo != null ? promo.getNumberValue() : 0;
    }

    public void setSelectedCode(String value) {
        ReferralPrefs.setPromoCode(value);
    }

    /**
     * Uses the created order's id, or "" when there is no order, as the key passed to orderCodes;
     * hasActiveOrderPromo derives its id the same way so both refer to the same order.
     */
    public void markOrderPromoUsed() {
        CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
        String orderId;
        if (order != null) {
            orderId = String.valueOf(order.getOrderId());
        } else {
            orderId = "";
        }
        orderCodes.saveLastCode(orderId);
    }

    public boolean hasActiveOrderPromo() {
        CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
        String activeOrderId = "";
        if (order != null) {
            activeOrderId = String.valueOf(order.getOrderId());
        }
        return orderCodes.shouldShowPromo(activeOrderId);
    }

    // Clears the selected code when it is not among the stored codes.
    public final void validateSelectedCode() {
        // Works through getInstance() rather than this. An empty or null stored list clears the
        // selection outright; otherwise a non-empty selection survives only if some code matches
        // it ignoring case.
        String selected = getInstance().getSelectedCode();
        List finalPromoList = getInstance().getPromoCodes();
        if (finalPromoList == null || finalPromoList.isEmpty()) {
            getInstance().setSelectedCode("");
            return;
        }
        if (!selected.isEmpty()) {
            boolean found = false;
            for (Object rawPromo : finalPromoList) {
                PromoCode currentPromo = (PromoCode) rawPromo;
                if (currentPromo != null && currentPromo.getCode() != null && currentPromo.getCode().equalsIgnoreCase(selected)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                getInstance().setSelectedCode("");
            }
        }
    }

    public CompareTaxiLink getCompareTaxiLink() {
        return CompareTaxiLink.getInstance();
    }

    public PartnerLink getPartnerLink() {
        return PartnerLink.getInstance();
    }

    public boolean isCompareLinkReady() {
        return CompareTaxiLink.isInitialized();
    }

    public boolean isPartnerLinkReady() {
        return PartnerLink.isInitialized();
    }

    public boolean isReferralAvailable() {
        return ReferralCodeHelper.isUsersRefCodeUsed();
    }

    /**
     * Drops the compare link, the stored link type and the cached arrival address on OrderFacade.
     */
    public void clear() {
        CompareTaxiLink.destroy();
        ReferralPrefs.clearLinkType();
        OrderFacade.getInstance().setCachedArrivalAddress(null);
    }

    /**
     * Also clears the selected code, so the selection does not survive a refresh the way it
     * survives clear().
     */
    public void refresh() {
        getInstance().clear();
        getInstance().clearSelectedCode();
    }

    /**
     * Same prefix lookup as resolveValueA, but over the code format translations, falling back to
     * getReferralCodeFormat.
     */
    public String resolveValueB(String id) {
        HashMap translations = buildPromoMap();
        if (!translations.isEmpty() && id != null && !id.isEmpty()) {
            String result = (String) translations.get(stripSuffix(id));
            if (result != null && !result.isEmpty()) {
                return result;
            }
        }
        return ReferralConfig.getReferralCodeFormat();
    }

    /**
     * Parses the configured value as a JSON object and copies each entry's value as a string, e.g.
     * {"en":"Code X"} gives en -> "Code X". Gson throws if the text is malformed or not an object;
     * a null config value yields an empty map.
     */
    public final HashMap buildPromoMap() {
        HashMap result = new HashMap();
        Object raw = ReferralConfig.getReferralCodeFormatTranslations();
        if (raw != null) {
            JsonObject json = JsonParser.parseString(raw.toString()).getAsJsonObject();
            if (json != null && json.isJsonObject()) {
                Set set = json.entrySet();
                if (set != null && !set.isEmpty()) {
                    for (Map.Entry entry : json.entrySet()) {
                        result.put((String) entry.getKey(), entry.getValue() != null ? ((JsonElement) entry.getValue()).getAsString() : null);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Same parsing as buildPromoMap, applied to the instruction translations that resolveValueA
     * uses.
     */
    public final HashMap buildPromoMapAlt() {
        HashMap result = new HashMap();
        Object raw = ReferralConfig.getReferralInstructionTranslations();
        if (raw != null) {
            JsonObject json = JsonParser.parseString(raw.toString()).getAsJsonObject();
            if (json != null && json.isJsonObject()) {
                Set set = json.entrySet();
                if (set != null && !set.isEmpty()) {
                    for (Map.Entry entry : json.entrySet()) {
                        result.put((String) entry.getKey(), entry.getValue() != null ? ((JsonElement) entry.getValue()).getAsString() : null);
                    }
                }
            }
        }
        return result;
    }

    public double getRateB0() {
        return ReferralConfig.getReferralBonusSum();
    }

    /**
     * Levels 1 to 3 each have a percent getter and a sum getter here, all read straight from
     * ReferralConfig.
     */
    public double getRateC() {
        return ReferralConfig.getLevel1BonusPercent();
    }

    public double getRateD() {
        return ReferralConfig.getLevel1BonusSum();
    }

    public double getRateE() {
        return ReferralConfig.getLevel2BonusPercent();
    }

    public double getRateF() {
        return ReferralConfig.getLevel2BonusSum();
    }

    public double getRateG() {
        return ReferralConfig.getLevel3BonusPercent();
    }

    public double getRateH() {
        return ReferralConfig.getLevel3BonusSum();
    }

    public String getStoredStringO() {
        return ReferralConfig.getFormattedBonusSum();
    }

    public String getStoredStringQ() {
        // A null link is normalized to "" so callers need only an isEmpty test.
        String link = ReferralConfig.getDriverFrameLink();
        return (link == null || link.isEmpty()) ? "" : link;
    }

    public String getStoredStringU() {
        return ReferralConfig.getBonusMessage();
    }

    public String getCurrency() {
        return ReferralConfig.getReferralTermsLink();
    }

    /**
     * A null sharing suffix gives "" instead of building a share message.
     */
    public String getReferralLabel() {
        String suffix = getStoredStringV();
        return suffix != null ? ReferralConfig.buildShareMessage(suffix) : "";
    }

    public String getAppVersion() {
        return AnalyticsTracker.APPS_FLYER_APP_URL;
    }

    public String getStoredStringV() {
        return ReferralPrefs.getRefCodeForSharingSuffix();
    }

    public String getStoredStringW() {
        return ReferralPrefs.getInvitePromoCode();
    }

    public void setStoredValueJ(String value) {
        ReferralPrefs.setInvitePromoCode(value);
    }

    public String getLinkHash() {
        return this.deepLinks.getReferralStatus();
    }

    public String getDeviceId(Context context) {
        return this.deepLinks.getWrongVtmMessage(context);
    }

    public void setTimestamp(long timestamp) {
        ReferralPrefs.setLastSharedDate(timestamp);
    }

    public void setFlagG(boolean value) {
        ReferralPrefs.setRefLastShownByPush(value);
    }

    public void clearCache() {
        ReferralPrefs.incrementOrdersCounter();
    }

    public void resetFlagC0() {
        ReferralPrefs.clearPromoCodes();
    }

    /**
     * Only a non-empty user code is copied, so an existing invite code is never overwritten with
     * an empty one.
     */
    public void applyStoredCode() {
        String code = ReferralCodeHelper.getUsersRefCode();
        if(!TextUtils.isEmpty(code)) {
            ReferralPrefs.setInvitePromoCode(code);
        }
    }

    public boolean isFlagQ() {
        return ReferralPrefs.hasRefCodeForSharing();
    }
    
    public void setStoredValueI(String value) {
        ReferralPrefs.setRefCodeForSharing(value);
    }

    public boolean isFlagQ0() {
        return ReferralConfig.isLinksSharingEnabled();
    }

    /**
     * Copies the sharing code into prefs unconditionally, even when it is empty.
     */
    public void applyReferralCode() {
        ReferralPrefs.setRefCodeForSharing(ReferralCodeHelper.getSharingRefCode());
    }

    public boolean isFlagT0() {
        return ReferralPrefs.hasOpenedFromLinkWithCode();
    }

    /**
     * Held only in memory on the controller, unlike the other flags, which come from ReferralPrefs
     * or ReferralConfig.
     */
    public boolean isPromoReady() {
        return this.promoReady;
    }

    public void setPromoReady(boolean ready) {
        this.promoReady = ready;
    }

    public boolean isFlagX() {
        return ReferralConfig.isDriverFrameLinkShown();
    }

    public boolean isFlagZ() {
        return ReferralPrefs.isRateAppDialogNeeded();
    }

    public void resetState() {
        ReferralPrefs.clearInviteCode();
    }

    public void handleIntent(Intent intent) {
        // The opened-from-link flag is reset on every call, including for a null intent, before
        // any VIEW intent goes to deepLinks.
        ReferralPrefs.setAppOpenedFromLink(false);
        if(intent != null) {
            String action = intent.getAction();
            if("android.intent.action.VIEW".equals(action)) {
                this.deepLinks.handleIntent(intent);
            }
        }
    }

    public boolean isFlagN() {
        return ReferralConfig.isAppRatingEnabled();
    }

    public boolean isFlagP() {
        return ReferralPrefs.hasPromoCode();
    }

    public boolean isInvitePromoSet() {
        return ReferralPrefs.hasInvitePromoCode();
    }

    // When clients are loaded, the current client must also be allowed to use referral codes.
    public boolean isReferralEligible() {
        // Before clients are loaded, the config switch alone decides. Once loaded, a null current
        // client gives false, e.g. config true with no current client returns false.
        ClientInfo currentClient = null;
        boolean isEligible = ReferralConfig.isReferralSystemEnabled();

        if (ClientInfoManager.getInstance().hasClientsLoaded()) {
            currentClient = ClientInfoManager.getInstance().getCurrentClient();
            isEligible = isEligible && currentClient != null && currentClient.isCanUseReferralCodes();
        }

        return isEligible;
    }

    public String getStoredCode() {
        return ReferralPrefs.getLinkType();
    }

    public String getReferralCode() {
        return ReferralCodeHelper.getUsersRefCode();
    }

    /**
     * Reads and parses the stored set with a new Gson on each call; nothing is cached, so callers
     * always see current storage.
     */
    public List getPromoCodes() {
        Set promoCodeSet = ReferralPrefs.loadPromoCodeSet();
        Gson gson = new Gson();
        return codeStorage.parsePromoCodes(promoCodeSet, gson);
    }

    public boolean isPromoEnabled() {
        return promoEnabled;
    }

    /**
     * Blocking call that may throw; loadPromoCodes wraps it in fromCallable so the failure becomes
     * a Single error.
     */
    public static List fetchPromoCodes(int cityId) throws Exception {
        return PromotionManager.fetchClientPromoCodes(cityId);
    }

    public boolean canUsePromoCodes() {
        boolean canUsePromoCodes;
        boolean canUseReferralCodes;
        boolean isReferralAvailable;
        ClientInfo info = ClientInfoManager.getInstance().getCurrentClient();

        if (info != null && info.isCanUsePromoCodes()) {
            canUsePromoCodes = true;
        } else {
            canUsePromoCodes = false;
        }
        if (info != null && info.isCanUseReferralCodes()) {
            canUseReferralCodes = true;
        } else {
            canUseReferralCodes = false;
        }
        isReferralAvailable = getInstance().isReferralAvailable();
        // && binds tighter than ||: true when the client may use promo codes, or may use referral
        // codes while isReferralAvailable is false. Example: promo false, referral true, available
        // true gives false. A null client gives false.
        return canUsePromoCodes || canUseReferralCodes && !isReferralAvailable;
    }
}
