package com.zenrenix.obsavan.utils;

import java.text.DecimalFormat;

public final class FractionFormatter {
    public final DecimalFormat format;
    public final int fractionDigits;

    public FractionFormatter(DecimalFormat format, int fractionDigits) {
        this.format = format;
        this.fractionDigits = fractionDigits;
    }

    /**
     * This changes the shared format in place, so its fraction settings persist for other users of
     * the same instance.
     */
    public String formatWithDigitsOf(String gap, double number) {
        // Устанавливаем заданное количество знаков.
        format.setMaximumFractionDigits(fractionDigits);

        // Вычисление размера дробной части исходного числа.
        char decimalSeparator = format.getDecimalFormatSymbols().getDecimalSeparator();
        int indexOfPoint = gap.indexOf(decimalSeparator);
        // If gap has no separator, indexOf returns -1 and the whole of gap is counted.
        int digits = gap.substring(indexOfPoint + 1).length();

        // Если размер дробной части исходного числа больше или равен заданному.
        if (digits >= format.getMaximumFractionDigits()) {
            // Отображаем заданное количество знаков, не учитывая количество знаков дробной части числа.
            format.setMinimumFractionDigits(format.getMaximumFractionDigits());
        } else {
            // Отображаем только реальное количество знаков, остальное не показываем.
            format.setMaximumFractionDigits(digits);
            // For example, with fractionDigits 2, gap "0,5" shows one decimal, while gap "0,125"
            // shows two.
            format.setMinimumFractionDigits(digits);
        }

        // Возвращаем результат без висящего разделителя.
        String result = format.format(number);
        if (result.endsWith(",") || result.endsWith(".")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }
}
