/*
 * Wraps one string identifier in its own type, with an empty companion.
 */
package app.ixsabex

class ItemId(val itemId: String) {

    companion object
}
