package app.dialogs

import android.content.Context
import android.os.Build
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.utils.ScreenUtils
import com.zenrenix.obsavan.utils.SystemUtils

object SheetHeights {
    /**
     * Sheet height is the screen height minus the header offset, the bars and the corner radius.
     * For example, a 2000 screen with a 150 header, 100 bars and a 24 corner gives 1726. On API 35
     * the large_margin is added back.
     */
    fun computeSheetHeight(barsHeight: Int, ctx: Context): Int {
        val headerHeight = getHeaderOffset(ctx)
        val availableHeight = ScreenUtils.getScreenHeight(ctx) - headerHeight - barsHeight
        val corner = ctx.resources.getDimension(R.dimen.main_screen_default_corner_radius)
        val safeHeight = ctx.resources.getDimension(R.dimen.large_margin)

        return availableHeight - corner.toInt() +
                // Extra offset is added on API 35 only
                if (Build.VERSION.SDK_INT != Build.VERSION_CODES.VANILLA_ICE_CREAM) 0
                else safeHeight.toInt()
    }

    fun getAvailableHeight(ctx: Context): Int {
        // Status bar height is not subtracted when hasMiuiAutoStart() is true,
        // except from API 36 on
        val shouldSubtract = if (SystemUtils.hasMiuiAutoStart() && Build.VERSION.SDK_INT < 36 /* BAKLAVA */) 0
            else ScreenUtils.getStatusBarHeight(ctx)

        return ScreenUtils.getScreenHeight(ctx) - shouldSubtract
    }

    /**
     * Same status bar rule as getAvailableHeight. Keep the two conditions in step so the header
     * and the available area agree.
     */
    fun getHeaderOffset(ctx: Context): Int {
        // Status bar height is not added when hasMiuiAutoStart() is true,
        // except from API 36 on
        val shouldUse = if (SystemUtils.hasMiuiAutoStart() && Build.VERSION.SDK_INT < 36 /* BAKLAVA */) 0
        else ScreenUtils.getStatusBarHeight(ctx)

        return shouldUse + ctx.resources.getDimension(R.dimen.header_view_height_small).toInt()
    }
}
