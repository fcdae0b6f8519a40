// Stand-in for the map SDK's UI helpers under ru/** (not in the tree, not served).
package ru.alneria.sdk.ui

import android.content.Context
import kotlin.math.roundToInt

/** [value] density-independent pixels in pixels of this context's display. */
fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()
