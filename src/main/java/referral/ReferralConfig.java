/*
 * Serves referral settings read by string key from the CustomizationManager singleton and builds
 * the user-facing referral texts. Message methods fetch a template for the system locale's
 * language tag from PromoCodeController, then substitute %code and %bonus, where the bonus is
 * referral_bonus_sum passed through formatBonus. A format conversion error in either message
 * method is logged and turns into an empty string. The notice thresholds are read as longs and
 * clamped to 0..1000 before they are returned.
 */
package referral;

import java.text.NumberFormat;
import java.util.IllegalFormatConversionException;
import java.util.Locale;

import app.customization.CustomizationManager;
import app.promotion.PromoCodeController;
import language.LanguageManager;
import logging.ErrorLogger;
import obsavan.analytics.AnalyticsTracker;

public abstract class ReferralConfig {

    public static boolean isReferralSystemEnabled() {
        return CustomizationManager.getInstance().getBoolean("use_referral_system");
    }

    public static double getReferralBonusSum() {
        return CustomizationManager.getInstance().getDouble("referral_bonus_sum");
    }

    public static String getFormattedBonusSum() {
        return formatBonus(getReferralBonusSum());
    }

    /**
     * An IllegalFormatConversionException can come from formatBonus when float_format holds a
     * conversion that does not fit a double, such as %d; it is logged and the method returns an
     * empty string, while other exceptions are not caught here.
     */
    public static String getBonusMessage() {
        try {
            Locale locale = LanguageManager.getInstance().getSystemLocale();
            return PromoCodeController.getInstance().resolveValueA(locale.toLanguageTag())
                    .replace("%bonus", getFormattedBonusSum());
        } catch (IllegalFormatConversionException e) {
            ErrorLogger.getInstance().logException(e);
        }
        return "";
    }

    public static String getReferralCodeFormat() {
        return CustomizationManager.getInstance().getString("referral_code_format");
    }

    public static String getReferralCodeInstructions() {
        return CustomizationManager.getInstance().getString("referal_code_instuctions");
    }

    public static Object getReferralCodeFormatTranslations() {
        return CustomizationManager.getInstance().getObject("referral_code_format_translations");
    }

    public static Object getReferralInstructionTranslations() {
        return CustomizationManager.getInstance().getObject("referral_code_instruction_translations");
    }

    /**
     * Same flow as getBonusMessage with a second template and %code also replaced; code must not
     * be null, since String.replace throws NullPointerException for a null replacement and that is
     * not caught.
     */
    public static String getReferralCodeMessage(String code) {
        try {
            Locale locale = LanguageManager.getInstance().getSystemLocale();
            return PromoCodeController.getInstance().resolveValueB(locale.toLanguageTag())
                    .replace("%code", code)
                    .replace("%bonus", getFormattedBonusSum());
        } catch (IllegalFormatConversionException e) {
            ErrorLogger.getInstance().logException(e);
        }
        return "";
    }

    public static double getLevel1BonusSum() {
        return CustomizationManager.getInstance().getDouble("referrer_level1_bonus_sum");
    }

    public static double getLevel1BonusPercent() {
        return CustomizationManager.getInstance().getDouble("referrer_level1_bonus_percent");
    }

    public static double getLevel2BonusPercent() {
        return CustomizationManager.getInstance().getDouble("referrer_level2_bonus_percent");
    }

    public static double getLevel2BonusSum() {
        return CustomizationManager.getInstance().getDouble("referrer_level2_bonus_sum");
    }

    public static double getLevel3BonusPercent() {
        return CustomizationManager.getInstance().getDouble("referrer_level3_bonus_percent");
    }

    public static double getLevel3BonusSum() {
        return CustomizationManager.getInstance().getDouble("referrer_level3_bonus_sum");
    }

    public static String getDriverFrameLink() {
        return CustomizationManager.getInstance().getString("link_to_driver_frame");
    }

    public static boolean isDriverFrameLinkShown() {
        return CustomizationManager.getInstance()
                .getBoolean("show_link_to_driver_frame");
    }

    public static String getReferralTermsLink() {
        return CustomizationManager.getInstance().getString("link_to_referral_system_terms");
    }

    public static boolean isLinksSharingEnabled() {
        return CustomizationManager.getInstance().getBoolean("use_links_sharing");
    }

    /**
     * The stored flag disables rating, so its value is inverted: true in settings means false
     * here.
     */
    public static boolean isAppRatingEnabled() {
        return !CustomizationManager.getInstance().getBoolean("disable_app_rating_in_markets");
    }

    /**
     * With link sharing on, a space and the invite URL are appended, its ###*### marker replaced
     * by the same code; if the message failed and came back empty, the result starts with that
     * space.
     */
    public static String getReferralShareMessage(String code) {
        String message = getReferralCodeMessage(code);
        if (isLinksSharingEnabled()) {
            message += " " + AnalyticsTracker.APPS_FLYER_INVITE_URL.replace("###*###", code);
        }
        return message;
    }

    public static String buildShareMessage(String code) {
        return getReferralShareMessage(code);
    }

    // Limits the value to the range 0..1000
    public static long clampToRange(long value) {
        // Examples: -5 gives 0, 1500 gives 1000, and 42 is returned unchanged.
        if (value < 0) {
            value = 0;
        }
        if (value > 1000) {
            value = 1000;
        }
        return value;
    }

    /**
     * The three notice settings share this clamp, so a negative stored value acts as 0 and
     * anything above 1000 acts as 1000.
     */
    public static long getNoticeOrderCount() {
        return clampToRange(CustomizationManager.getInstance().getLong("notice_referral_code_of_order"));
    }

    public static long getNoticeDay() {
        return clampToRange(CustomizationManager.getInstance().getLong("notice_referral_code_of_day"));
    }

    public static long getNoticeAfterShareDay() {
        return clampToRange(CustomizationManager.getInstance().getLong("notice_referral_code_after_share_of_day"));
    }

    /**
     * A non-empty float_format is applied with String.format in the system locale; otherwise the
     * bonus is truncated toward zero by intValue and grouped by NumberFormat in the default
     * locale, so 1234.9 becomes 1,234 under an English default locale.
     */
    public static String formatBonus(double bonus) {
        String format = CustomizationManager.getInstance().getString("float_format");

        if (format != null && !format.isEmpty()) {
            return String.format(LanguageManager.getInstance().getSystemLocale(), format, bonus);
        }

        return NumberFormat.getInstance().format(Double.valueOf(bonus).intValue());
    }
}
