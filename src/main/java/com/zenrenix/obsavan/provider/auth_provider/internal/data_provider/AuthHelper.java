/*
 * Turns a list of JSON-like values into PhoneParams records and picks settings for a phone from
 * them. parsePhoneParams builds the list. findPhoneParams selects the entry whose code equals the
 * given string, falling back to the first entry. getPhoneMask and getPhoneRegexp read the mask or
 * regexp from that choice, and return the AuthSettings values when the list or phone is null or
 * empty. The class also declares a native check, bound through a library loaded when the class is
 * initialized.
 */
package com.zenrenix.obsavan.provider.auth_provider.internal.data_provider;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.obsavan.provider.auth_provider.models.PhoneParams;
import com.zenrenix.obsavan.utils.ArrayUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import logging.ErrorLogger;
import app.auth2.AuthSettings;

public abstract class AuthHelper {

    /**
     * Each element is turned into text with toString and parsed by Gson. Elements that are not
     * JSON objects are skipped, so the result may be shorter than the input, and a null list
     * yields an empty one.
     */
    public static List<PhoneParams> parsePhoneParams(List<?> params) {
        List<PhoneParams> phoneParamsList = new ArrayList<>();

        if (params != null) {
            for (Object param : params) {
                JsonElement jsonElement = new Gson().fromJson(param.toString(), JsonElement.class);

                if (jsonElement != null && jsonElement.isJsonObject()) {
                    JsonObject jsonObject = jsonElement.getAsJsonObject();
                    String phonePrefix = null;
                    String phoneMask = null;
                    String iosPhoneMask = null;
                    String phoneRegexp = null;
                    String code = null;

                    // Each field is read in its own try, so a missing or non-string key only logs
                    // the exception and leaves that field null; the entry is still added.
                    try {
                        code = jsonObject.get("code").getAsString();
                    } catch (Exception e) {
                        ErrorLogger.getInstance().logException(e);
                    }
                    try {
                        phonePrefix = jsonObject.get("phone_prefix").getAsString();
                    } catch (Exception e) {
                        ErrorLogger.getInstance().logException(e);
                    }
                    try {
                        phoneMask = jsonObject.get("phone_mask").getAsString();
                    } catch (Exception e) {
                        ErrorLogger.getInstance().logException(e);
                    }
                    try {
                        iosPhoneMask = jsonObject.get("ios_phone_mask").getAsString();
                    } catch (Exception e) {
                        ErrorLogger.getInstance().logException(e);
                    }
                    try {
                        phoneRegexp = jsonObject.get("phone_regexp").getAsString();
                    } catch (Exception e) {
                        ErrorLogger.getInstance().logException(e);
                    }

                    phoneParamsList.add(new PhoneParams(code, phonePrefix, phoneMask, iosPhoneMask, phoneRegexp));
                }
            }
        }

        return phoneParamsList;
    }

    /**
     * Matching is exact equality against the code, not prefix matching: with codes "1" and "7",
     * phone "7" returns the second entry, while "79" matches nothing and gets the first.
     */
    public static PhoneParams findPhoneParams(String phone, List<PhoneParams> phoneParamsList) {
        if (ArrayUtils.isNullOrEmpty(phoneParamsList) || phone == null || phone.isEmpty()) {
            return null;
        }

        PhoneParams phoneParams = null;
        for (PhoneParams item : phoneParamsList) {
            // Entries without a code can never match and are passed over.
            if (item == null || item.component1() == null) {
                continue;
            }

            if (Objects.equals(item.component1(), phone)) {
                phoneParams = item;
                break;
            }
        }

        if (phoneParams != null) {
            return phoneParams;
        }

        // No entry matches the code: fall back to the first one
        phoneParams = phoneParamsList.get(0);

        return phoneParams;
    }

    public static String getPhoneMask(String phone, List<PhoneParams> phoneParamsList) {
        if (ArrayUtils.isNullOrEmpty(phoneParamsList) || phone == null || phone.isEmpty()) {
            return AuthSettings.getPhoneMask();
        }

        PhoneParams phoneParams = findPhoneParams(phone, phoneParamsList);

        if (phoneParams != null) {
            // The third component is the parsed phone_mask, which may be null when the key was
            // absent; it is returned as is.
            return phoneParams.component3();
        }

        if (phoneParamsList.get(0).component3() != null && !phoneParamsList.get(0).component3().isEmpty()) {
            return phoneParamsList.get(0).component3();
        }

        return AuthSettings.getPhoneMask();
    }

    public static String getPhoneRegexp(String phone, List<PhoneParams> phoneParamsList) {
        if (ArrayUtils.isNullOrEmpty(phoneParamsList) || phone == null || phone.isEmpty()) {
            return AuthSettings.getPhoneRegexp();
        }

        PhoneParams phoneParams = findPhoneParams(phone, phoneParamsList);

        if (phoneParams != null) {
            // The fifth component is phone_regexp, returned even if null.
            return phoneParams.component5();
        }

        if (phoneParamsList.get(0).component5() != null && !phoneParamsList.get(0).component5().isEmpty()) {
            return phoneParamsList.get(0).component5();
        }

        return AuthSettings.getPhoneRegexp();
    }

    /**
     * Implemented in the native library loaded below.
     */
    public static native boolean isWorkDone(String workID);

    static {
        // Runs once when the class is initialized; if the library cannot be found, loading fails
        // with an UnsatisfiedLinkError and the class cannot be used.
        System.loadLibrary("native-lib");
    }
}
