/*
 * Reshapes phone strings using the country prefix and mask held by AuthManager, where each # in
 * the mask marks one digit position.
 */
package com.zenrenix.obsavan.provider.auth_provider.internal;

import android.text.TextUtils;

import config.AuthManager;

public class PhoneNumberHelper {

    public static final CharSequence UNDERSCORE = "_";
    public static final CharSequence HASH = "#";

    public String normalizePhone(String phone) {
        if (phone == null || phone.isEmpty()) {
            return phone;
        }

        AuthManager authManager = AuthManager.getInstance();

        String defaultCountryCode = authManager.normalizePhone(authManager.getNormalizedPhone());
        String defaultMask = authManager.getFormattedPhone();

        // The prefix replaces only the first character. This happens only when the prefix and mask
        // are both set, the phone lacks the prefix and getPhoneIndex returns 0, so prefix +44 and
        // phone 0123 give +44123.
        if (defaultCountryCode != null && !defaultCountryCode.isEmpty()
                && defaultMask != null && !defaultMask.isEmpty()
                && !phone.startsWith(defaultCountryCode)
                && authManager.getPhoneIndex(phone) == 0) {

            phone = String.format("%1$s%2$s", defaultCountryCode, phone.substring(1));
        }

        return phone;
    }

    /**
     * Counts the mask's digits and # marks against the phone's digits: mask +1 (###) ### keeps
     * 1###### (7), and phone +1 555 keeps 1555 (4), so 3 are still missing. A longer phone gives
     * 0. The phone must not be null when the mask is set.
     */
    public int getDigitsDifference(String phone, String defaultPhoneMask) {
        int digitsDifference = 0;
        String hash = HASH.toString();

        if (defaultPhoneMask != null && !defaultPhoneMask.isEmpty() && !hash.isEmpty()) {
            String trimmedDefaultPhoneMask = defaultPhoneMask.replaceAll("[^0-9" + hash + "]", "");
            String trimmedPhone = phone.replaceAll("[^0-9]", "");
            if (trimmedDefaultPhoneMask.length() > trimmedPhone.length()) {
                digitsDifference = trimmedDefaultPhoneMask.length() - trimmedPhone.length();
            }
        }
        return digitsDifference;
    }

    public String stripToPhoneChars(String value) {
        if (TextUtils.isEmpty(value)) return value;
        // For example, +1 (555) 12 becomes +155512.
        return value.replaceAll("[^0-9+]", "");
    }

    /**
     * Returns empty text, not null, when the input is empty or has no #.
     */
    public String getPartBeforeHash(String phone) {
        if (!TextUtils.isEmpty(phone)) {
            int index = phone.indexOf("#");
            if (index != -1) {
                return phone.substring(0, index);
            }
        }
        return "";
    }

    public String getTrailingDigits(String phone) {
        String onlyDigits = phone.replaceAll("[\\D]+", "");
        if (TextUtils.isEmpty(onlyDigits)) return "";
        String mask = AuthManager.getInstance().getFormattedPhone();
        int hashCount = countHashes(mask);
        int len = onlyDigits.length();
        // Keeps as many trailing digits as the mask has # marks, so 10 marks and 11 digits drop
        // the first digit. With no mask the count is 0 and the result is empty.
        return (len > hashCount) ? onlyDigits.substring(len - hashCount) : onlyDigits;
    }

    public final int countHashes(String mask) {
        if (TextUtils.isEmpty(mask)) return 0;
        // The count is the length lost by removing every #: ##-## gives 5 - 1 = 4.
        return mask.length() - mask.replace(HASH, "").length();
    }
}
