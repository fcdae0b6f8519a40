/*
 * Wraps an integer map identifier in a data class, defaulting to zero.
 */
package ru.alneria.sdk.map

data class MapId(val value: Int = 0) {
    companion object { }
}
