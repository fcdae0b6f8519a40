/*
 * Holds exactly one of two schedule kinds, tagged by a private byte index: 0 for an interval
 * schedule, 1 for a precise one. Only the two public constructors call the private one, so the tag
 * and the stored value's type agree. The is/as properties and match all branch on that tag.
 * Equality and hashing use both the tag and the value.
 */
package ru.alneria.sdk.directory

/**
 * Расписание общественного транспорта.
 */
class PublicTransportSchedule private constructor(
private val index: Byte,
val value: Any?
) {

    constructor(intervalSchedule: PublicTransportIntervalSchedule): this(0, intervalSchedule)
    constructor(preciseSchedule: PublicTransportPreciseSchedule): this(1, preciseSchedule)

    val isIntervalSchedule: Boolean
        get() = index.toInt() == 0

    /**
     * Returns null instead of throwing when the tag is 1.
     */
    val asIntervalSchedule: PublicTransportIntervalSchedule?
        get() = if (index.toInt() == 0) value as PublicTransportIntervalSchedule? else null

    val isPreciseSchedule: Boolean
        get() = index.toInt() == 1

    val asPreciseSchedule: PublicTransportPreciseSchedule?
        get() = if (index.toInt() == 1) value as PublicTransportPreciseSchedule? else null

    fun <T> match(
    intervalSchedule: (PublicTransportIntervalSchedule)->T,
    preciseSchedule: (PublicTransportPreciseSchedule)->T
    ): T {
        // Calls only the handler for the stored kind; the else branch cannot be reached through
        // the public constructors.
        when (index.toInt()) {
           0 -> return intervalSchedule(value as PublicTransportIntervalSchedule)
           1 -> return preciseSchedule(value as PublicTransportPreciseSchedule)
            else -> throw RuntimeException("Invalid variant index")
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PublicTransportSchedule) return false
        return index == other.index && value == other.value
    }

    override fun hashCode(): Int {
        // The hash is seeded with the tag, so a tag of 1 and a value hash of 5 give 31 * 1 + 5 =
        // 36.
        var result = index.toInt()
        result = 31 * result + (value?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "PublicTransportSchedule($value)"
    }

    companion object
}
