/*
 * Wraps a string id. Equality and hash come only from that string, so equal strings make
 * interchangeable keys.
 */
package app.family

class ItemId(val value: String) {

    override fun equals(other: Any?): Boolean {
        return if (this === other) {
            true
        } else if (other is ItemId) {
            value == other.value
        } else {
            false
        }
    }

    override fun hashCode(): Int {
        return value.hashCode()
    }

    companion object
}
