/*
 * Models a promo code with its bonus value, expiry time in epoch millis, remaining uses, sort
 * index and kind, which Gson serializes under short JSON keys. An object is built from plain
 * values, from a server CodeResponse or from JSON. For a CodeResponse, the yyyyMMdd expiry is
 * parsed to local midnight and then shifted by the hour gap between the device time zone and the
 * order time zone. Equality and hashing use only the code text, ignoring case, so two objects
 * whose codes differ only in letter case count as equal in sets and maps.
 */
package com.zenrenix.obsavan.provider.promotion_provider.models;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.provider.time_provider.models.ObsavanTimeZone;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import app.ordertime.OrderTimeManager;

import language.LanguageManager;

import logging.ErrorLogger;

@Keep
public class PromoCode {

    private static final String UNTIL_IN_FMT = "yyyyMMdd";
    private static final String UNTIL_OUT_FMT = "dd.MM.yyyy";
    /**
     * Returned by getUntilString() when there is no expiry, so no "valid until" text is shown.
     */
    private static final String UNLIMITED = "";

    public static Comparator<PromoCode> getCodesComparator(){
        // Sorts by descending index: for indexes 5 and 2 it computes 2 - 5 = -3, so the code with
        // index 5 comes first.
        return (promo1, promo2) -> promo2.index - promo1.index;
    }

    public static PromoCode fromGson(String json, Gson gson) {
        // Null JSON, empty JSON or a null Gson gives null rather than an exception.
        if(json == null || json.isEmpty() || gson == null) return null;
        return gson.fromJson(json, PromoCode.class);
    }

    @SerializedName("c")
    private final String code;
    @SerializedName("v")
    private String value;
    @SerializedName("u")
    private long until;
    @SerializedName("co")
    private int remains;
    @SerializedName("i")
    private int index;
    @SerializedName("ki")
    private String kind;

    public PromoCode(String code, String value, long until, int remains, int index) {
        this.code = code;
        this.value = value;
        this.until = until;
        this.remains = remains;
        this.index = index;
    }

    /**
     * Code-only form: value is null and until, remains and index stay 0, so getUntilString()
     * returns the empty text and getNumberValue() logs the failed parse and returns 0.
     */
    public PromoCode(String code) {
        this.code = code;
        value = null;
        until = 0;
    }

    public PromoCode(CodeResponse codeResponse, int index) {
        if (codeResponse != null) {
            code = codeResponse.getCode();
            value = String.valueOf(codeResponse.getBonus());
            until = convertFromString(codeResponse.getValidDate());
            remains = codeResponse.getTripsLeft();
            this.index = index;
            this.kind = codeResponse.getKind();
        } else {
            code = null;
            value = null;
            until = 0;
        }
    }

    /**
     * A day string becomes that day's local midnight plus getTimeShift() hours; with a shift of 3
     * the result is 03:00 on that day. Empty or unparseable input returns 0, which
     * getUntilString() treats as no expiry.
     */
    private long convertFromString(String timeString) {
        if (timeString == null || timeString.isEmpty()) return 0;
        try {
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(UNTIL_IN_FMT, Locale.ENGLISH);
            Date date = simpleDateFormat.parse(timeString);
            if (date != null) {
                calendar.setTime(date);
            }
            // Clearing the time fields makes the expiry the start of the given day before the
            // shift is added.
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.add(Calendar.HOUR_OF_DAY, getTimeShift());
            return calendar.getTimeInMillis();
        } catch (Exception exc) {
            ErrorLogger.getInstance().logError(exc);
            return 0;
        }
    }

    /**
     * Returns whole hours: the current zone's offset minus the order zone's offset, divided by 60
     * with truncation. A difference of 180 gives 3, and 90 gives 1. Equal or unknown zones give 0.
     */
    private int getTimeShift() {
        ObsavanTimeZone timeZone = OrderTimeManager.getInstance().getTimeZone();
        ObsavanTimeZone currentTimeZone = ObsavanTimeZone.CURRENT;
        if (timeZone == null || currentTimeZone == null || timeZone.equals(currentTimeZone)) return 0;
        return (currentTimeZone.getOffset() - timeZone.getOffset()) / 60;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PromoCode promoCode = (PromoCode) o;

        // Compares only the code text, ignoring case; value, expiry and counts play no part. A
        // null code equals nothing except the same instance.
        return code != null && code.equalsIgnoreCase(promoCode.code);
    }

    public String getCode() {
        return code;
    }

    public int getIndex() {
        return index;
    }

    public String getKind() {
        return kind;
    }

    public int getLeft() {
        return remains;
    }

    public String getLeftString() {
        return String.valueOf(remains);
    }

    public double getNumberValue() {
        double result = 0;
        try {
            result = Double.parseDouble(value);
        } catch (Exception exc) {
            ErrorLogger.getInstance().logError(exc);
        }
        return result;
    }

    public long getUntil() {
        return until;
    }

    public String getUntilString() {
        // An until of 0 or less means no expiry.
        if (until > 0) {
            String text = ObsavanApplication.instance().getString(R.string.promocode_valid_until_fmt);
            // Formats the date as dd.MM.yyyy in the locale of the current app language and inserts
            // it into the localized template.
            text = String.format(text, new SimpleDateFormat(UNTIL_OUT_FMT, LanguageManager.getInstance().getCurrentLocale()).format(new Date(until)));
            return text;
        } else {
            return UNLIMITED;
        }
    }

    public String getValue() {
        return value;
    }

    @Override
    public int hashCode() {
        if (code == null) return 0;
        int result = 0;
        for (int i = 0; i < code.length(); i++) {
            // Folding each character to upper case and then to lower case gives codes that differ
            // only in case the same hash, which keeps hashCode() consistent with equalsIgnoreCase
            // in equals().
            result = 31 * result + Character.toLowerCase(Character.toUpperCase(code.charAt(i)));
        }
        return result;
    }

    public boolean isEmpty() {
        return code == null || code.isEmpty();
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setRemains(int remains) {
        this.remains = remains;
    }

    public void setUntil(long until) {
        this.until = until;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String toGson(Gson gson) {
        // A null Gson gives null instead of JSON.
        return gson != null ? gson.toJson(this) : null;
    }

    @NonNull
    @Override
    public String toString() {
        return "PromoCode{" +
                "code='" + code + '\'' +
                '}';
    }
}
