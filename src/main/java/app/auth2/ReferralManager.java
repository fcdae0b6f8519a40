/*
 * Tracks an incoming referral in memory and persists the outcome into AppPreferences. Callers set
 * referralType and pendingCode, and assign linkUri directly, before calling processReferral;
 * getPendingCode yields null while no type is set. processReferral saves the code as a JSON
 * ReferralData under InstallReferrer and as CodeFromLink. getInstallReferrer, getCodeFromLink and
 * sendInstallReferrerEvent later read these values back. First-run and run-count state sit in
 * separate preference entries managed by markFirstRun and incrementRunCounter.
 */
package app.auth2;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.google.gson.GsonBuilder;

import app.analytics.AnalyticsManager;
import app.preferences.AppPreferences;
import app.promotion.PromoCodeController;
import app.session.ReferralData;
import config.AuthManager;

public class ReferralManager {

    public enum ReferralType {

        PROMO,
        APP,
        NEWS,
        DISCOUNT;


        /**
         * Builds a new array on each call, in declaration order.
         */
        public static ReferralType[] getAllTypes() {
            return new ReferralType[]{
                    PROMO,
                    APP,
                    NEWS,
                    DISCOUNT
            };
        }
    }

    // variables

    @Nullable
    public String pendingCode;

    @Nullable
    public ReferralType referralType;

    @Nullable
    public Uri linkUri;

    @Nullable
    public final ReferralData parseReferralCode(final @Nullable String referralCode) {

        // Null or empty input yields null; any other code is wrapped together with two fixed
        // strings.
        if ((referralCode == null) || referralCode.isEmpty()) return null;

        return new ReferralData(referralCode, "refcode", "referrer");
    }

    public String getCodeFromLink() {
        final String selectedCode = PromoCodeController.getInstance().getSelectedCode();
        final String codeFromLink = AppPreferences.getString2("CodeFromLink");

        // A stored code equal to the currently selected promo code counts as absent, the same rule
        // saveCodeFromLink applies when writing.
        return (codeFromLink == null || codeFromLink.isEmpty() || codeFromLink.equals(selectedCode)) ? null : codeFromLink;
    }

    public String getMailConfirmedUrl() {
        return String.format("https://%s/mail_confirmed/", "");
    }

    public void incrementRunCounter() {
        AppPreferences.putInt("RunCounter", getRunCounter() + 1);
    }

    /**
     * Acts only on PROMO referrals. On the first run with no stored install referrer, the pending
     * code becomes the install referrer and replaces CodeFromLink; an install referrer that
     * already exists is kept. On later runs, the install referrer and its processed flag are
     * dropped and the pending code is saved as CodeFromLink. In both paths, ProcessedCodeFromLink
     * is cleared before the new code is saved.
     */
    public void processReferral() {

        if (isPromoFirstRun()) {

            if (getInstallReferrer() == null) {

                final ReferralData referralData = parseReferralCode(getPendingCode());

                if (referralData != null) {
                    clearCodeFromLink();
                    saveInstallReferrer(referralData);

                    if (pendingCode != null) {
                        clearProcessedCode();
                        saveCodeFromLink(getPendingCode());
                    }

                }
            }

        } else if (isPromoReferral()) {
            clearInstallReferrer();
            clearProcessedCode();
            saveCodeFromLink(getPendingCode());
        }
    }

    public final void saveInstallReferrer(@Nullable ReferralData referralData) {

        if (referralData == null) return;

        final String json = new GsonBuilder().create().toJson(referralData);

        // The old entry is removed first, and the new one is written only when serialization
        // produced non-empty text.
        if ((json != null) && !json.isEmpty()) {
            AppPreferences.remove("InstallReferrer");
            AppPreferences.putString("InstallReferrer", json);
        }

    }

    @Nullable
    public String getProcessedCode() {
        return AppPreferences.getString2("ProcessedCodeFromLink");
    }

    /**
     * Null or empty input is skipped; other input is trimmed, so "  AB12 " is stored as "AB12".
     */
    public void saveProcessedCode(final @Nullable String processedCode) {

        if ((processedCode != null) && !processedCode.isEmpty()) {
            AppPreferences.putString("ProcessedCodeFromLink", processedCode.trim());
        }
    }

    // utils

    public boolean isFirstRun() {
        return !AppPreferences.getBoolean2("FirstRunExists");
    }

    public boolean isPromoFirstRun() {
        return (isPromoReferral() && isFirstRun());
    }

    public boolean isReferralProcessed() {
        return AppPreferences.getBooleanOrDefault("ReferralProcessed", false);
    }

    public void markReferralProcessed() {
        AppPreferences.putBoolean("ReferralProcessed", true);
    }

    /**
     * referral_code is taken from a valid install referrer, or else from AuthManager's link code,
     * or else is the literal text "null". The event therefore always carries the parameter.
     */
    public void sendInstallReferrerEvent() {

        final ReferralData installReferrer = getInstallReferrer();
        final Bundle analyticsBundle = new Bundle();

        if ((installReferrer != null) && installReferrer.isValid()) {
            analyticsBundle.putString("referral_code", installReferrer.getCode());
        } else if (!TextUtils.isEmpty(AuthManager.getInstance().getLinkCode())) {
            analyticsBundle.putString("referral_code", AuthManager.getInstance().getLinkCode());
        } else {
            analyticsBundle.putString("referral_code", "null");
        }

        AnalyticsManager.getInstance().logEventWithBundle("on_app_install", analyticsBundle);
    }

    public int getRunCounter() {
        return AppPreferences.getInt2("RunCounter");
    }

    /**
     * Returns null while referralType is unset, even if pendingCode holds a value.
     */
    public @Nullable String getPendingCode() {

        if (referralType == null) return null;

        return pendingCode;
    }

    public void setPendingCode(@Nullable String pendingCode) {
        this.pendingCode = pendingCode;
    }

    public void setReferralType(@Nullable ReferralType referralType) {
        this.referralType = referralType;
    }

    public void clearReferralType() {
        this.referralType = null;
    }

    @Nullable
    public Uri getLinkUri() {
        return linkUri;
    }

    public void clearLinkUri() {
        this.linkUri = null;
    }

    /**
     * Also removes ReferralProcessed, so the processed flag resets together with the referrer.
     */
    public void clearInstallReferrer() {
        AppPreferences.remove("InstallReferrer");
        AppPreferences.remove("ReferralProcessed");
    }

    public void clearProcessedCode() {
        AppPreferences.remove("ProcessedCodeFromLink");
    }

    @Nullable
    public ReferralData getInstallReferrer() {

        final String data = AppPreferences.getString2("InstallReferrer");

        if (data == null || data.isEmpty()) return null;

        final ReferralData referralData = new GsonBuilder().create().fromJson(data, ReferralData.class);

        // Stored data that deserializes into an invalid ReferralData is reported as absent.
        return (referralData.isValid() ? referralData : null);
    }

    public boolean isPromoReferral() {
        return (referralType != null && referralType == ReferralType.PROMO);
    }

    public boolean isNewsReferral() {
        return (referralType != null && referralType == ReferralType.NEWS);
    }

    public boolean isDiscountReferral() {
        return (referralType != null && referralType == ReferralType.DISCOUNT);
    }

    /**
     * isFirstRun returns true until this flag has been written.
     */
    public void markFirstRun() {
        AppPreferences.putBoolean("FirstRunExists", true);
    }

    public void clearCodeFromLink() {
        AppPreferences.remove("CodeFromLink");
    }

    public void saveCodeFromLink(String codeFromLink) {
        // Null, empty and currently selected codes are not stored; in those cases any earlier
        // CodeFromLink stays.
        if ((codeFromLink != null) && !codeFromLink.isEmpty() && !codeFromLink.equals(PromoCodeController.getInstance().getSelectedCode()))
            AppPreferences.putString("CodeFromLink", codeFromLink);
    }

}
