package ru.alneria.sdk.directory

/**
 * Идентификатор рубрики (категории).
 * @param value - непрозрачное значение, полученное из каталога
 */
data class RubricId (
    val value: Long = 0
) {
    /**
     * The empty companion object lets extension functions be called on the type name.
     */
    companion object
}
