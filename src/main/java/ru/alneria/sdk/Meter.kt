/*
 * Data class wrapping a Float value that defaults to 0.
 */
package ru.alneria.sdk

data class Meter(val value: Float = 0f) {
    companion object {

    }
}
