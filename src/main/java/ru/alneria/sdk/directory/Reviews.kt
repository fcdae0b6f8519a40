package ru.alneria.sdk.directory

/** Рейтинг и количество отзывов. */
data class Reviews(val rating: Float, val count: Int) {
    /**
     * The empty companion object lets extension functions be called on the type name.
     */
    companion object
}
