/*
 * Exposes authentication options read from CustomizationManager by fixed keys, plus a few checks
 * built on them. Most methods are single-key lookups with no caching, so every call sees the
 * current customization values. getPhoneParamsList prefers a configured list of country entries
 * and falls back to one entry assembled from flat keys. The email-check helpers map the integer
 * mode 0, 1 or 2 to flags, which isValidLogin and isPhoneMissing then use.
 */
package app.auth2;

import android.text.TextUtils;

import com.zenrenix.obsavan.provider.auth_provider.internal.data_provider.AuthHelper;
import com.zenrenix.obsavan.provider.auth_provider.models.PhoneParams;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import app.customization.CustomizationManager;
import clientinfo.ClientInfoManager;

public abstract class AuthSettings {

    public static final Pattern EMAIL_PATTERN = Pattern.compile("^[a-z0-9._%+-]+@[a-z0-9.-]+\\.[a-z]{2,6}$", Pattern.CASE_INSENSITIVE);

    public static String getAuthMethod() {
        return CustomizationManager.getInstance().getString("auth_method");
    }

    public static boolean isRegistrationMandatory(){
        return CustomizationManager.getInstance().getBoolean("mandatory_registration");
    }

    public static boolean isPasswordRecoveryEnabled() {
        return CustomizationManager.getInstance().getBoolean("use_password_recovery");
    }

    public static boolean isFastAuthVerifyDisabled() {
        return CustomizationManager.getInstance().getBoolean("fast_auth_verify_disabled");
    }

    public static boolean isDateOfBirthHidden() {
        return CustomizationManager.getInstance().getBoolean("hide_date_of_birth");
    }

    public static boolean isClientNameHidden() {
        return CustomizationManager.getInstance().getBoolean("dont_use_client_name");
    }

    public static String getPhoneMask() {
        return CustomizationManager.getInstance().getString("phone_mask");
    }

    public static String getPhoneRegexp() {
        return CustomizationManager.getInstance().getString("phone_regexp");
    }

    public static int getAuthCodeLength() {
        return CustomizationManager.getInstance().getInt("auth_code_length");
    }



    /**
     * A non-empty configured array is handed to AuthHelper for parsing. Otherwise the result is a
     * one-element list whose country code, prefixes, masks and regexp come from five separate
     * keys.
     */
    public static List<PhoneParams> getPhoneParamsList() {
        List<Object> phoneParamsContent = CustomizationManager.getInstance().getObjectArray("available_auth_country_codes");

        if (!phoneParamsContent.isEmpty())
            return AuthHelper.parsePhoneParams(phoneParamsContent);

        String countryCode = CustomizationManager.getInstance().getString("country_code");
        String iosPhonePrefix = CustomizationManager.getInstance().getString("ios_phone_preffix");
        String phoneMask = CustomizationManager.getInstance().getString("phone_mask");
        String iosPhoneMask = CustomizationManager.getInstance().getString("ios_phone_mask");
        String phoneRegexp = CustomizationManager.getInstance().getString("phone_regexp");

        List<PhoneParams> phoneParams = new ArrayList<>();
        phoneParams.add(new PhoneParams(countryCode, iosPhonePrefix, phoneMask, iosPhoneMask, phoneRegexp));

        return phoneParams;
    }

    public static boolean isCallAuthCodeEnabled() {
        return CustomizationManager.getInstance().getBoolean("use_call_for_auth_code");
    }
    public static boolean isEmailAuthCodeEnabled() {
        return CustomizationManager.getInstance().getBoolean("use_email_for_auth_code");
    }

    public static boolean isEmailBlacklistUsed() {
        return CustomizationManager.getInstance().getBoolean("use_email_for_blacklist_client");
    }

    /**
     * Reads the same key as isCallAuthCodeEnabled, just as isEmailAuthCodeUsed reads the same key
     * as isEmailAuthCodeEnabled, so each pair always returns the same value.
     */
    public static boolean isCallAuthCodeUsed() {
        return CustomizationManager.getInstance().getBoolean("use_call_for_auth_code");
    }

    public static boolean isEmailAuthCodeUsed() {
        return CustomizationManager.getInstance().getBoolean("use_email_for_auth_code");
    }

    public static int getPrivacyPolicyVersion() {
        return CustomizationManager.getInstance().getInt("privacy_policy_version");
    }

    /**
     * The helpers in this class recognise only 0 (none), 1 (single) and 2 (all). Any other stored
     * value makes all three of them return false.
     */
    public static int getEmailCheckMode() {
        return CustomizationManager.getInstance().getInt("email_for_sending_check");
    }

    public static boolean isEmailCheckNone() {
        return AuthSettings.getEmailCheckMode() == 0;
    }

    public static boolean isEmailCheckAll() {
        return AuthSettings.getEmailCheckMode() == 2;
    }

    public static boolean isAccountDeletionAllowed() {
        return CustomizationManager.getInstance().getBoolean("allow_delete_account");
    }

    public static boolean isAgreementsUsed() {
        return CustomizationManager.getInstance().getBoolean("use_agreements");
    }

    public static boolean isValidLogin(String login) {
        if (AuthSettings.isEmailCheckAll()) {
            return (login == null || login.isEmpty() || AuthSettings.matchesEmail(login));
        } else {
            return (login != null && !login.isEmpty() && AuthSettings.matchesEmail(login));
        }
    }

    public static boolean isRegistrationForced() {
        return CustomizationManager.getInstance().getBoolean("forced_registration");
    }

    /**
     * login must be non-null, because Pattern.matcher throws NullPointerException on null.
     */
    public static boolean matchesEmail(String login) {
        return AuthSettings.EMAIL_PATTERN.matcher(login).matches();
    }

    /**
     * A null or empty regex accepts everything. A null value is tested as an empty string, so it
     * passes only when the pattern matches "". The pattern is compiled case-insensitively on each
     * call, and an invalid pattern throws PatternSyntaxException.
     */
    public static boolean matchesRegex(String value, String regex) {
        if (regex == null || regex.isEmpty()) {
            return true;
        }

        if (value == null) {
            value = "";
        }

        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        return pattern.matcher(value).matches();
    }

    public static boolean isEmailCheckSingle() {
        return AuthSettings.getEmailCheckMode() == 1;
    }

    /**
     * True only in mode 1 while the current client has no email; TextUtils.isEmpty treats null and
     * "" alike.
     */
    public static boolean isPhoneMissing() {
        return AuthSettings.isEmailCheckSingle() && TextUtils.isEmpty(ClientInfoManager.getInstance().getCurrentEmail());
    }
}
