package favorite

/** Which part of the favourite addresses screen is shown. */
enum class FavoriteMode {
    ADDRESSES_LIST,
    SEARCH_MANUAL,
    SEARCH_ON_MAP,
    EDIT_ADDRESS
}
