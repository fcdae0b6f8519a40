/*
 * Small view helpers: setMargins changes only the margins passed as non-null, writes the params
 * back and requests layout; setPaddingAll sets one padding value on all four sides.
 */
@file:JvmName("ViewUtils")

package app.viewutil

import android.view.View
import android.view.ViewGroup

fun setMargins(
    view: View?,
    left: Int? = null,
    top: Int? = null,
    right: Int? = null,
    bottom: Int? = null,
) {
    val p = view?.layoutParams as ViewGroup.MarginLayoutParams
    left?.let { p.leftMargin = it }
    top?.let { p.topMargin = it }
    // the right value is applied as the right margin
    right?.let { p.rightMargin = it }
    bottom?.let { p.bottomMargin = it }
    view.layoutParams = p
    view.requestLayout()
}

fun setPaddingAll(view: View?, all: Int) {
    view?.apply {
        setPadding(all, all, all, all)
        requestLayout()
    }
}

/**
 * Null and 0 give false; 5 gives true.
 */
fun Int?.isPositive(): Boolean = this != null && this > 0
