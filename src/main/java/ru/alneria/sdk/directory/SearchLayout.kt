package ru.alneria.sdk.directory

import android.content.Context
import android.util.TypedValue
import android.view.ContextThemeWrapper
import ru.alneria.sdk.R

/**
 * Uses the style referenced by dgis_searchTheme in the host theme if it is defined, and otherwise
 * DGisTheme_Search_Auto.
 */
internal fun contextWrapper(context: Context): Context {
    val typedValue = TypedValue()

    return if (context.theme.resolveAttribute(R.attr.dgis_searchTheme, typedValue, true)) {
        ContextThemeWrapper(context, typedValue.data)
    } else {
        ContextThemeWrapper(context, R.style.DGisTheme_Search_Auto)
    }
}
