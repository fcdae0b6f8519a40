package ru.alneria.sdk.directory

/**
 * Фильтр для диапазонов значений.
 * @param tagName - код фильтра.
 * @param displayName - отображаемое название фильтра.
 * @param minValue - минимальное значение фильтра.
 * @param maxValue - максимальное значение фильтра.
 */
data class RangeFilter (
    val tagName: String,
    val displayName: String,
    val minValue: Double,
    val maxValue: Double
) {
    /**
     * The empty companion object lets extension functions be called on the type name.
     */
    companion object
}
