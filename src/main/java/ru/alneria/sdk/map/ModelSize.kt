package ru.alneria.sdk.map

/**
 * Model size variants: LogicalPixel or scale coefficient.
 */
class ModelSize private constructor(
    val value: Any?,
    // 0 - logical pixel, 1 - scale
    private val index: Byte,
) {
    /**
     * Constructs [ModelSize] from logical pixels.
     *
     * @param logicalPixel Model size in logical pixels.
     */
    constructor(logicalPixel: LogicalPixel) : this(logicalPixel, 0)

    /**
     * Constructs [ModelSize] from the model scale coefficient.
     *
     * @param scale [ModelScale] model scale.
     */
    constructor(scale: ModelScale) : this(scale, 1)

    val isLogicalPixel: Boolean
        get() = index.toInt() == 0

    val isScale: Boolean
        get() = index.toInt() == 1

    /**
     * Returns null rather than throwing when the other variant is held.
     */
    val asLogicalPixel: LogicalPixel?
        get() = if (index.toInt() == 0) value as LogicalPixel else null

    val asScale: ModelScale?
        get() = if (index.toInt() == 1) value as ModelScale else null

    /**
     * Exactly one callback runs, chosen by the variant index; the else branch cannot be reached
     * through the public constructors, which only set 0 or 1.
     */
    fun <T> match(
        logicalPixel: (LogicalPixel) -> T,
        scale: (ModelScale) -> T,
    ): T =
        when (index.toInt()) {
            0 -> logicalPixel(value as LogicalPixel)
            1 -> scale(value as ModelScale)
            else -> throw RuntimeException("Invalid variant index")
        }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ModelSize) return false
        // Both the variant index and the value must match.
        return index == other.index && value == other.value
    }

    /**
     * Includes the index to stay consistent with equals; e.g. index 1 with a value hashing to 5
     * gives 36.
     */
    override fun hashCode(): Int = index * 31 + (value?.hashCode() ?: 0)

    override fun toString(): String = "ModelSize($value)"

    companion object
}
