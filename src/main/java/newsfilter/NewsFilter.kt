package newsfilter

/** Which items the news screen lists: all news, or discounts only. */
enum class NewsFilter {
    DEFAULT, DISCOUNTS
}
