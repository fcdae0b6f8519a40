package filters

/**
 * Which tab of the new-addresses pager a fragment fills: the list or the map; NONE until set.
 */
enum class AddressType { NONE, LIST, MAP }
