package ru.alneria.sdk.directory

/**
 * Содержит функциональное назначение здания.
 * @param value - непрозрачное значение, полученное из каталога
 */
data class PurposeCode (
    val value: Long = 0
) {
    /**
     * The empty companion object lets extension functions be called on the type name.
     */
    companion object
}
