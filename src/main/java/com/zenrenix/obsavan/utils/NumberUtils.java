/*
 * Formats distances, numbers and amounts for display, and computes the distance between two
 * coordinates. Parsed distance strings go through formatWithPattern, which prefers the pattern
 * from OrderSettings and falls back to formatDecimal; formatDistanceWithUnit then wraps the text
 * in a miles or kilometres string resource. getGroupedFormat and getIntegerFormat build
 * DecimalFormat instances whose separators come from NumberUtils2 through applySymbols. Results
 * depend on OrderSettings and the application resources.
 */
package com.zenrenix.obsavan.utils;

import android.location.Location;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import logging.ErrorLogger;
import app.order2.OrderSettings;

public abstract class NumberUtils {

    /**
     * Location.distanceBetween writes the distance in metres to element 0 and bearings to the
     * later slots; any exception is logged and reported as 0.
     */
    public static double distanceMeters(double latitude1, double longitude1, double latitude2, double longitude2) {
        try {
            float[] array = new float[3];
            Location.distanceBetween(latitude1, longitude1, latitude2, longitude2, array);
            return array[0];
        } catch (Exception e) {
            ErrorLogger.getInstance().logError(e);
            return 0;
        }
    }

    /**
     * Округление с точностью до одного знака после запятой
     */
    public static String formatDecimal(double distance) {
        // Keeps at most one fraction digit and drops a trailing zero, e.g. 12.34 gives 12.3 and
        // 5.0 gives 5; rounding is half-even and the decimal separator follows the default locale.
        DecimalFormat decimalFormat = new DecimalFormat("0.#");
        return decimalFormat.format(distance);
    }

    /**
     * Форматирование дистанции по шаблону из настроек, если он задан
     */
    public static String formatWithPattern(double distance) {
        String distanceFormatPattern = OrderSettings.getDistanceFormat();
        if (distanceFormatPattern != null) {
            // The settings value is used as a String.format pattern with the distance as its only
            // argument, e.g. a pattern of %.2f turns 3.14159 into 3.14.
            return String.format(distanceFormatPattern, distance);
        } else {
            return formatDecimal(distance);
        }
    }

    // при ошибке разбора возвращается "0.0"
    public static String parseAndFormat(String distanceStr) {
        double value;
        try {
            // Null input reaches the NullPointerException branch, so both null and unparsable text
            // give the literal 0.0 without applying the settings pattern.
            value = Double.valueOf(distanceStr);
        } catch (NumberFormatException | NullPointerException e) {
            return "0.0";
        }
        return NumberUtils.formatWithPattern(value);
    }

    /**
     * <p>Форматирование дистанции, при условии, что дистанция пришла в метрах</p>
     *
     * @param distance расстояние (в метрах)
     * @param inKm     перевести в километры
     * @return расстояние (пример: 1232.6)
     */
    @Nullable
    public static String formatDistanceValue(double distance, boolean inKm) {
        try {
            if (inKm) {
                //переводим в километры
                distance /= 1000;
            }

            //и в любом случае дистанции не должны быть отрицательными
            distance = Math.max(0, distance);
            // Negative input becomes 0.0, and String.valueOf keeps every digit, e.g. 1500 metres
            // with inKm gives 1.5 and -3 gives 0.0.
            return String.valueOf(distance);
        } catch (Exception e) {
            ErrorLogger.getInstance().logError(e);
            return null;
        }
    }

    public static String capitalize(String text) {
        // Upper-cases only the first character, using the default locale; text must be non-null
        // and non-empty, because substring(0, 1) throws otherwise.
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    public static DecimalFormat getGroupedFormat() {
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
        // Separators come from NumberUtils2 rather than from the locale, so an empty grouping
        // value there turns the grouping character off.
        decimalFormatSymbols = NumberUtils.applySymbols(decimalFormatSymbols,
                NumberUtils2.getDecimalSeparator2(),
                NumberUtils2.getGroupingSeparator2());

        DecimalFormat cost = new DecimalFormat("#,###.##", decimalFormatSymbols);
        // Whole numbers still show the decimal separator, and at most two fraction digits are
        // kept, e.g. with comma grouping and a dot decimal, 1234567 formats as 1,234,567. and
        // 1234.5 as 1,234.5.
        cost.setDecimalSeparatorAlwaysShown(true);
        cost.setGroupingUsed(true);
        cost.setGroupingSize(3);

        return cost;
    }

    public static DecimalFormatSymbols applySymbols(DecimalFormatSymbols decimalFormatSymbols,
                                                    String decimalSeparator,
                                                    String groupingSeparator) {
        // Only the first character of each separator string is used; an empty decimal separator
        // throws at charAt(0).
        decimalFormatSymbols.setDecimalSeparator(decimalSeparator.charAt(0));

        if (!TextUtils.isEmpty(groupingSeparator)) {
            decimalFormatSymbols.setGroupingSeparator(groupingSeparator.charAt(0));
        } else {
            // An empty grouping separator becomes the zero character rather than keeping the
            // locale default.
            decimalFormatSymbols.setGroupingSeparator((char) 0);
        }
        return decimalFormatSymbols;
    }

    public static String formatDistanceWithUnit(String distanceText) {
        // Inserts the number text into a miles or kilometres string resource, depending on the
        // OrderSettings flag; no unit conversion happens here.
        if (OrderSettings.isUseMilesAndFeet()) {
            return ObsavanApplication.instance().getString(R.string.distance_ml, distanceText);
        }
        return ObsavanApplication.instance().getString(R.string.distance_km, distanceText);
    }

    public static DecimalFormat getIntegerFormat() {
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
        decimalFormatSymbols = NumberUtils.applySymbols(decimalFormatSymbols,
                NumberUtils2.getDecimalSeparator2(),
                NumberUtils2.getGroupingSeparator2());

        // Uses the same separators as getGroupedFormat but no fraction digits, so values are
        // rounded to whole numbers, e.g. 1234.5 gives 1,234 under half-even rounding.
        DecimalFormat cost = new DecimalFormat("#,###", decimalFormatSymbols);
        cost.setGroupingUsed(true);
        cost.setGroupingSize(3);

        return cost;
    }
}
