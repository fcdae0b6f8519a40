package com.zenrenix.obsavan.utils;

import com.google.android.gms.wallet.PaymentData;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenrenix.obsavan.provider.payment_provider.models.PaymentOptions;

import logging.ErrorLogger;

/** Reads what the payment gate needs from a Google Pay result. */
public final class PaymentUtils {

    private PaymentUtils() {
    }

    /** The gateway token of the result, or null when the result holds none. */
    public static String getPaymentToken(PaymentData paymentData) {
        JsonObject methodData = getPaymentMethodData(paymentData);
        if (methodData == null || !methodData.has("tokenizationData")) {
            return null;
        }
        JsonObject tokenizationData = methodData.getAsJsonObject("tokenizationData");
        return tokenizationData.has("token") ? tokenizationData.get("token").getAsString() : null;
    }

    /** The card network and last digits that Google Pay reports, or null. */
    public static PaymentOptions.GpayCardInfo getGpayCardInfo(PaymentData paymentData) {
        JsonObject methodData = getPaymentMethodData(paymentData);
        if (methodData == null || !methodData.has("info")) {
            return null;
        }
        return new Gson().fromJson(methodData.get("info"), PaymentOptions.GpayCardInfo.class);
    }

    private static JsonObject getPaymentMethodData(PaymentData paymentData) {
        if (paymentData == null) {
            return null;
        }
        try {
            JsonObject json = JsonParser.parseString(paymentData.toJson()).getAsJsonObject();
            return json.has("paymentMethodData") ? json.getAsJsonObject("paymentMethodData") : null;
        } catch (RuntimeException e) {
            ErrorLogger.getInstance().logException(e);
            return null;
        }
    }
}
