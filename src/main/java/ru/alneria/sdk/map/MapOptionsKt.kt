@file:JvmName("MapOptionsKt")

package ru.alneria.sdk.map

import android.content.res.TypedArray
import androidx.annotation.StyleableRes

/**
 * Extracts enum value from TypedArray.
 *
 * @param attr Attr to obtain.
 * @param defaultValue Fallback value.
 *
 * @return [defaultValue] if the index specified by attr is missing or below zero, otherwise item at specified index.
 */
internal inline fun <reified T : Enum<T>> TypedArray.getEnum(
    @StyleableRes
    attr: Int,
    defaultValue: T,
): T = getInt(attr, -1).takeIf { it >= 0 }?.let {
    // The attribute value is used as an ordinal. Missing or negative values give defaultValue. A
    // value at or above the enum's size throws ArrayIndexOutOfBoundsException.
    enumValues<T>()[it]
} ?: defaultValue
