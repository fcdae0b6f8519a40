/*
 * Data class wrapping a Long id that defaults to 0.
 */
package ru.alneria.sdk

data class LevelId(val value: Long = 0L) {
    companion object
}
