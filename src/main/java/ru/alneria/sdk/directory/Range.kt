/*
 * Wraps either a Borders or an OrderedValues value, tagged by a private byte index that the chosen
 * public constructor sets: 0 for Borders, 1 for OrderedValues. The is/as accessors and match read
 * that tag to pick the variant.
 */
package ru.alneria.sdk.directory

/**
 * Объект, задающий границы.
 */
class Range private constructor(
private val index: Byte,
val value: Any?
) {

    /**
     * Объект, задающий числовые границы.
     */
    constructor(borders: Borders): this(0, borders)
    /**
     * Объект, задающий интервал значений.
     */
    constructor(orderedValues: OrderedValues): this(1, orderedValues)

    val isBorders: Boolean
        get() = index.toInt() == 0

    /**
     * Gives null rather than throwing when the range holds ordered values.
     */
    val asBorders: Borders?
        get() = if (index.toInt() == 0) value as Borders? else null

    val isOrderedValues: Boolean
        get() = index.toInt() == 1

    val asOrderedValues: OrderedValues?
        get() = if (index.toInt() == 1) value as OrderedValues? else null

    fun <T> match(
    borders: (Borders)->T,
    orderedValues: (OrderedValues)->T
    ): T {
        // Runs only the lambda for the stored variant and returns its result.
        when (index.toInt()) {
           0 -> return borders(value as Borders)
           1 -> return orderedValues(value as OrderedValues)
            else -> throw RuntimeException("Invalid variant index")
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Range) return false
        // Two ranges are equal only when they hold the same variant with equal values.
        return index == other.index && value == other.value
    }

    override fun hashCode(): Int {
        var result = index.toInt()
        result = 31 * result + (value?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "Range($value)"
    }

    companion object
}
