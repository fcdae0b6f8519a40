package ru.alneria.sdk.positioning.radar.internal

/**
 * Returns null for zero, negatives and anything above Int.MAX_VALUE, such as 3_000_000_000L.
 */
private fun Long.toPositiveIntOrNull(): Int? {
    if (this < 1L || this > Int.MAX_VALUE) return null
    return this.toInt()
}
