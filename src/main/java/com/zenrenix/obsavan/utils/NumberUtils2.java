package com.zenrenix.obsavan.utils;

import android.text.TextUtils;

import language.LanguageManager;
import logging.ErrorLogger;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class NumberUtils2 {

    /**
     * Matches ASCII digits only, with no sign, so "-5" and Arabic-Indic digits do not match.
     */
    public static final Pattern integerPattern = Pattern.compile("^\\d+$");

    /**
     * Метод проверяет, содержится ли в переданной строке хотя бы одна десятичная цифра (0-9)
     *
     * @param sequence строка, в которой выполняется проверка
     * @return true, если{@code sequence} содержит хотя бы одну десятичную цифру (0-9); в противном случае — false
     */
    public static boolean containsDigit(String sequence) {
        // Only ASCII 0-9 count; Arabic-Indic digits return false.
        if (sequence == null || sequence.isEmpty()) {
            return false;
        }
        return sequence.contains("0")
                || sequence.contains("1")
                || sequence.contains("2")
                || sequence.contains("3")
                || sequence.contains("4")
                || sequence.contains("5")
                || sequence.contains("6")
                || sequence.contains("7")
                || sequence.contains("8")
                || sequence.contains("9");
    }

    /**
     * Функция для округления числа в сторону нуля.
     * Для положительных значений - округление вниз.
     * Для отрицательных значений и нуля - округление вверх.
     *
     * @param value       Заначение, которое требуется округлить
     * @param signPlaces  Количесво десятичных знаков после запятой
     *
     * @return Округленное число
     */
    public static Double roundByDirection(double value, int signPlaces) {
        if (value > 0) {
            // Going through String.valueOf avoids the double's binary expansion: 2.79 with 1 place
            // gives 2.7, and -2.79 gives -2.7.
            return new BigDecimal(String.valueOf(value)).setScale(signPlaces, RoundingMode.FLOOR).doubleValue();
        } else {
            return new BigDecimal(String.valueOf(value)).setScale(signPlaces, RoundingMode.CEILING).doubleValue();
        }
    }

    /**
     * Обрезает дробную часть числа в строке до указанного количества знаков
     *
     * @param format         формат, из которого берётся десятичный разделитель
     * @param result         строка с числом
     * @param fractionDigits количество оставляемых знаков после разделителя
     * @return строка с обрезанной дробной частью
     */
    public static String trimFractionDigits(DecimalFormat format, String result, int fractionDigits) {
        if (fractionDigits > 0) {
            char decimalSeparator = format.getDecimalFormatSymbols().getDecimalSeparator();

            if (decimalSeparator == '.') {
                // The lookbehind keeps exactly fractionDigits digits after the separator, then
                // drops the remaining digits and one trailing separator, e.g. "12.3456" with 2
                // gives "12.34".
                return result.replaceAll("(?<=\\.\\d{" + fractionDigits + "})(\\d+)?([.,])?", "");
            } else {
                // Any separator other than '.' is treated as a comma here.
                return result.replaceAll("(?<=,\\d{" + fractionDigits + "})(\\d+)?([.,])?", "");
            }
        }

        return result;
    }

    /**
     * Заменяет запятые на точки
     *
     * @param sequence строка, в которой необходимо заменить сепараторы
     * @return Строка с заменеными сепараторами
     */
    public static String replaceCommaWithDot(String sequence) {
        String result = sequence;

        // Every comma is replaced, so "1,234,5" becomes "1.234.5", which the parsers then reject.
        if (result.contains(",")) {
            result = result.replaceAll(",", ".");
        }

        return result;
    }

    /**
     * Округляет десятичную дробь до заданного количества знаков после запятой
     *
     * @param value  Переданное значение
     * @param places Количество знаков после запятой
     * @return Округленное число
     */
    public static double round(double value, int places) {
        // places must stay within 0..9 for the int factor to be an exact power of ten. For
        // example, round(55.7558241, 6) gives 55.755824.
        final int factor = (int) Math.pow(10, places);
        return Math.round(value * factor) / ((double) factor);
    }

    /**
     * Безопасный парсинг строки
     *
     * @param sequence строка, которую требуется преобразовать в число
     * @return Число, либо ноль в противном случае
     */
    public static double parseDoubleSafe(String sequence) {
        final double defaultValue = 0;
        if (TextUtils.isEmpty(sequence)) {
            return defaultValue;
        }
        // Commas are accepted as decimal separators here, e.g. "3,5" gives 3.5. Unparsable text is
        // logged and yields 0, which cannot be told apart from a real zero.
        String replaced = replaceCommaWithDot(sequence);
        double value;
        try {
            value = Double.parseDouble(replaced);

        } catch (NumberFormatException exception) {
            ErrorLogger.getLogger().logException(exception);
            value = defaultValue;
        }

        return value;
    }

    /**
     * Безопасный парсинг строки
     *
     * @param sequence строка, которую требуется преобразовать в число
     * @return Число, либо ноль в противном случае
     */
    public static long parseLongSafe(String sequence) {
        final long defaultValue = 0L;
        if (TextUtils.isEmpty(sequence)) {
            return defaultValue;
        }
        // After the comma replacement, "3,5" becomes "3.5", which Long.parseLong rejects, so it is
        // logged and 0 is returned.
        String replaced = replaceCommaWithDot(sequence);
        long value;
        try {
            value = Long.parseLong(replaced);
        } catch (NumberFormatException exception) {
            ErrorLogger.getLogger().logException(exception);
            value = defaultValue;
        }
        return value;
    }

    /**
     * Парсинг целочисленного значения с проверкой значения
     *
     * @param intParam целочисленное предпочтение
     * @return Число, либо дефолтное значение в противном случае
     */
    public static int parseIntOrDefault(String intParam) {
        // -1 marks missing or invalid input. Surrounding spaces and commas are not handled, so "
        // 5" gives -1.
        final int defaultValue = -1;
        int csiParam;
        if (intParam == null || intParam.isEmpty()) {
            return defaultValue;
        }

        try {
            csiParam = Integer.parseInt(intParam);
        } catch (NumberFormatException e) {
            ErrorLogger.getLogger().logException(e);
            csiParam = defaultValue;
        }

        return csiParam;

    }

    /**
     * Парсинг целочисленного значения с проверкой значения
     *
     * @param longParam целочисленное предпочтение
     * @return Число, либо дефолтное значение в противном случае
     */
    public static long parseLongOrDefault(String longParam) {
        final long defaultValue = -1L;
        long longValue;
        if (longParam == null || longParam.isEmpty()) {
            return defaultValue;
        }

        try {
            longValue = Long.parseLong(longParam);
        } catch (NumberFormatException exception) {
            ErrorLogger.getLogger().logException(exception);
            longValue = defaultValue;
        }
        return longValue;

    }

    /**
     * Заменяет арабский десятичный разделитель (U+066B) на запятую
     *
     * @param sequence строка, в которой необходимо заменить сепараторы
     * @return Строка с заменеными сепараторами
     */
    public static String replaceArabicDecimalSeparator(String sequence) {

        String result = sequence;

        if (sequence == null || sequence.isEmpty()) {
            return result;
        }

        result = result.replace("\u066b", ",");

        return result;
    }

    public static boolean isInteger(String string) {

        if (string == null || string.isEmpty()) {
            return false;
        }

        // Surrounding whitespace is ignored, so " 42 " counts as an integer.
        String cleanString = string.trim();

        Matcher matcher = integerPattern.matcher(cleanString);

        return matcher.matches();
    }

    /**
     * Парсинг строки
     *
     * @param sequence          строка, которую требуется преобразовать в число
     * @param groupingSeparator разделитель разрядов
     * @param decimalSeparator  десятичный разделитель
     * @return Число
     */
    public static Number parseWithSeparators(String sequence, char groupingSeparator, char decimalSeparator) throws ParseException {
        // The other format symbols come from the default locale. Parsing stops at the first
        // character that does not fit, e.g. "1.234,5" with '.' and ',' gives 1234.5. A
        // ParseException is thrown only when nothing at the start parses.
        DecimalFormat instance = new DecimalFormat();

        DecimalFormatSymbols symbol = new DecimalFormatSymbols();

        symbol.setDecimalSeparator(decimalSeparator);
        symbol.setGroupingSeparator(groupingSeparator);

        instance.setDecimalFormatSymbols(symbol);

        return instance.parse(sequence);
    }

    /**
     * Преобразование чисел из арабских букв в "привычные" числа
     *
     * @param sequence строка с цифрами на арабском
     * @return - число с привычными арабу числами
     */
    public static String arabicToLatinDigits(String sequence) {
        // Null or empty input gives "" rather than null. The replacements cannot interfere with
        // one another, because no target digit is also a source.
        if (sequence == null || sequence.isEmpty()) {
            return "";
        }
        String resultString = sequence;
        resultString = resultString.replace("\u0661", "1");
        resultString = resultString.replace("\u0662", "2");
        resultString = resultString.replace("\u0663", "3");
        resultString = resultString.replace("\u0664", "4");
        resultString = resultString.replace("\u0665", "5");
        resultString = resultString.replace("\u0666", "6");
        resultString = resultString.replace("\u0667", "7");
        resultString = resultString.replace("\u0668", "8");
        resultString = resultString.replace("\u0669", "9");
        resultString = resultString.replace("\u0660", "0");
        return resultString;
    }

    /**
     * Преобразование чисел из "привычных" чисел в  арабских букв
     *
     * @param sequence строка с привычными цифрами
     * @return - число с арабскими символами
     */
    public static String latinToArabicDigits(String sequence) {
        if (sequence == null || sequence.isEmpty()) {
            return "";
        }
        String resultString = sequence;

        resultString = resultString.replace("1", "\u0661");
        resultString = resultString.replace("2", "\u0662");
        resultString = resultString.replace("3", "\u0663");
        resultString = resultString.replace("4", "\u0664");
        resultString = resultString.replace("5", "\u0665");
        resultString = resultString.replace("6", "\u0666");
        resultString = resultString.replace("7", "\u0667");
        resultString = resultString.replace("8", "\u0668");
        resultString = resultString.replace("9", "\u0669");
        resultString = resultString.replace("0", "\u0660");
        return resultString;
    }

    /**
     * Возвращает десятичный разделитель для системного языка приложения
     *
     * @return десятичный разделитель
     */
    public static String getDecimalSeparator2() {
        return String.valueOf(getDecimalSeparatorChar(LanguageManager.getInstance().getSystemLocale()));
    }

    /**
     * Возвращает разделитель разрядов для системного языка приложения
     *
     * @return разделитель разрядов
     */
    public static String getGroupingSeparator2() {
        return String.valueOf(getGroupingSeparatorChar(LanguageManager.getInstance().getSystemLocale()));
    }

    /**
     * Возвращает десятичный разделитель для выбранного языка
     *
     * @param locale язык на котором отображать строки
     * @return десятичный разделитель
     */
    public static char getDecimalSeparatorChar(Locale locale) {
        // The cast relies on the locale's number format being a DecimalFormat.
        final DecimalFormat numberFormat = (DecimalFormat) NumberFormat.getInstance(locale);

        return numberFormat.getDecimalFormatSymbols().getDecimalSeparator();
    }

    /**
     * Возвращает разделитель разрядов для выбранного языка
     *
     * @param locale параметры языка (Locale)
     * @return разделитель разрядов
     */
    public static char getGroupingSeparatorChar(Locale locale) {
        final DecimalFormat numberFormat = (DecimalFormat) NumberFormat.getInstance(locale);

        return numberFormat.getDecimalFormatSymbols().getGroupingSeparator();
    }

    /**
     * Метод генерирует положительное целое число в заданном диапазоне.
     *
     * @param min нижняя граница диапазона (включительно).
     * @param max верхняя граница диапазона (включительно).
     * @return число в заданном диапазоне или {@code 0}
     */
    public static int randomIntInRange(int min, int max) {
        Random random = new Random();
        try {
            // For example, (3, 5) gives 3, 4 or 5. If max < min, or if max - min + 1 overflows
            // int, the bound is invalid and 0 is returned.
            return min + random.nextInt(max - min + 1);
        } catch (IllegalArgumentException ignored) {
            return 0;
        }
    }

    /**
     * Метод генерирует отрицательное целое число в заданном диапазоне.
     *
     * @param min нижняя граница диапазона (включительно).
     * @param max верхняя граница диапазона (включительно).
     * @return число в заданном диапазоне или {@code 0}
     */
    public static long randomNegativeLongInRange(int min, int max) {
        Random random = new Random();
        try {
            // For example, (1, 5) gives -5..-1. The value is computed in int and then widened.
            return -(min + random.nextInt(max - min + 1));
        } catch (IllegalArgumentException ignored) {
            return 0;
        }
    }

    /**
     * Функция для получения количетва символов после запятой
     *
     * @param number исходно чилсо
     * @return Кол-во символов после запятой
     */
    public static int countDecimalPlaces(float number) {
        // Whole numbers give 0. For example, 2.75f becomes "2.75", and the count of characters
        // after the separator is 2.
        if (number - (int) number == 0.0) {
            return 0;
        }
        String numberString = String.valueOf(number);
        if (TextUtils.isEmpty(numberString)) {
            return 0;
        }
        if (numberString.contains("E")) {
            return Math.max(0, new BigDecimal(numberString).stripTrailingZeros().scale());
        }


        int startPlace;
        int endPlace;

        if (numberString.contains(".")) {
            startPlace = numberString.lastIndexOf(".");
            endPlace = numberString.length() - 1;
        } else if (numberString.contains(",")) {
            startPlace = numberString.lastIndexOf(",");
            endPlace = numberString.length() - 1;
        } else {
            return 0;
        }

        return endPlace - startPlace;
    }
}
