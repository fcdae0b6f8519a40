/*
 * Pairs a LevelId with a name string and compares the pair by value.
 */
package ru.alneria.sdk

data class LevelInfo(val id: LevelId, val name: String) {
    companion object
}
