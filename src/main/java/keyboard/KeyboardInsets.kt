package keyboard

import android.os.Build
import android.view.View
import android.view.ViewTreeObserver
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.utils.ScreenUtils
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations
import com.zenrenix.obsavan.view.activities.base.KeyboardControlActivity

/** A screen that hides or shows the soft keyboard for the view its presenter names. */
interface KeyboardVisibilityListener {
    fun onHideKeyboard(view: View)
    fun onShowKeyboard(view: View)
}

/**
 * The margins that BackPressActivity.applyPaddings sets, for screens outside that base: once,
 * after the next layout, from API 36 on. With the keyboard up the navigation bar is left out.
 */
fun setup(activity: KeyboardControlActivity, paddingView: View?, topPaddingView: View? = null) {
    if (Build.VERSION.SDK_INT < 36) return

    val rootView = activity.findViewById<View>(android.R.id.content)
    rootView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            rootView.viewTreeObserver.removeOnGlobalLayoutListener(this)
            val resources = activity.resources
            val bottom = resources.getDimension(R.dimen.menu_bottom_element_margin) +
                if (activity.isKeyboardVisible(activity.window)) {
                    resources.getDimension(R.dimen.octa_1_margin)
                } else {
                    ScreenUtils.getNavigationBarHeight(activity) - resources.getDimension(R.dimen.smallest_margin)
                }
            ViewAnimations.setMargin(paddingView, bottom.toInt(), ViewAnimations.MarginSide.BOTTOM)
            ViewAnimations.setMargin(
                topPaddingView,
                resources.getDimension(R.dimen.small_margin).toInt(),
                ViewAnimations.MarginSide.TOP,
            )
        }
    })
}
