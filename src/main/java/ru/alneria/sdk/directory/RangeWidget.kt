package ru.alneria.sdk.directory

/**
 * Виджет диапазона.
 */
class RangeWidget(ptr: Long): Widget(ptr) {
    /**
     * Установите значения полосы прокрутки в диапазоне для фильтрации.
     *
     * @param minValue - минимальное значение
     * @param maxValue - максимальное значение
     *
     */
    external fun setValues(minValue: Double, maxValue: Double)
    /**
     * Получите диапазон полосы прокрутки
     */
    val range: Range
        get() = _range()
    /**
     * This is native. The range property calls it on every read and keeps no cached copy.
     */
    private external fun _range(): Range

    companion object
}
