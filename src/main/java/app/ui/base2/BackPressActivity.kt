/*
 * Adds back-press handling, margin adjustment for newer Android releases and connectivity-driven
 * payment dialogs on top of ConnectivityActivity. addBackPressCallback wraps a Boolean-returning
 * lambda in a BackPressCallback that is tied to the activity's lifecycle; when the lambda returns
 * false, the callback removes itself and dispatches the press again. applyPaddings registers a
 * one-shot ContentLayoutListener on the content view, which sets bottom and optional top margins
 * after the next layout and then reports back to the caller. The connectivity receiver is
 * registered only between onResume and onPause.
 */
package app.ui.base2

import android.content.Context
import android.os.Build
import android.view.View
import android.view.ViewTreeObserver
import androidx.activity.OnBackPressedCallback
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.utils.ScreenUtils
import com.zenrenix.obsavan.utils.SystemUtils
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations
import com.zenrenix.obsavan.view.activities.base.ConnectivityActivity

abstract class BackPressActivity : ConnectivityActivity(){
    /**
     * The failure dialog opens only if isOnline still reads false when the event arrives.
     */
    override fun onDisconnected() {
        if (!isOnline) {
            showPaymentFailureDialog()
        }
    }

    override fun onConnected() {
        if (isOnline) {
            dismissPaymentDialog()
        }
    }

    /**
     * Passing the activity as LifecycleOwner lets the dispatcher drop the callback when the
     * activity is destroyed; the dispatcher asks the most recently added enabled callback first.
     */
    open fun addBackPressCallback(callback: () -> Boolean) {
        onBackPressedDispatcher.addCallback(
            this,
            BackPressCallback(
                callback = callback,
                activity = this,
            )
        )
    }

    /**
     * Removes nothing itself: it dispatches the back press again. BackPressCallback calls it after
     * removing itself, so the press goes to the next enabled callback or, if there is none, to the
     * default handling such as finishing the activity.
     */
    fun removeBackPressCallback() {
        onBackPressedDispatcher.onBackPressed()
    }

    fun applyPaddings(
        context: Context?,
        paddingView: View?,
        topPaddingView: View? = null,
        function: ((Boolean, Context?) -> Unit)? = null,
    ) {
        // Only API 36 and above adjust margins; on older releases the views keep their layout
        // margins and the callback is never invoked.
        if (Build.VERSION.SDK_INT < 36) return

        val rootView = findViewById<View>(android.R.id.content)
        rootView.viewTreeObserver.addOnGlobalLayoutListener(
            ContentLayoutListener(
                rootView = rootView,
                context = context,
                paddingView = paddingView,
                topPaddingView = topPaddingView,
                callback = function,
                activity = this,
            )
        )
    }

    /**
     * Unregistering before super.onPause keeps the receiver active only while the activity is
     * resumed, matching the registration in onResume.
     */
    override fun onPause() {
        unregisterConnectivityReceiver()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        registerConnectivityReceiver()
    }

    private class BackPressCallback(
        private val callback: () -> Boolean,
        private val activity: BackPressActivity,
    ) : OnBackPressedCallback(true) {
        /**
         * A true return consumes the press and keeps the callback; false removes it permanently
         * and passes this same press on.
         */
        override fun handleOnBackPressed() {
            if (!callback()) {
                remove()
                activity.removeBackPressCallback()
            }
        }
    }

    private class ContentLayoutListener(
        private val rootView: View,
        private val context: Context?,
        private val paddingView: View?,
        private val topPaddingView: View?,
        private val callback: ((Boolean, Context?) -> Unit)?,
        private val activity: BackPressActivity,
    ) : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // Removing the listener first makes it run once, on the first layout pass after
            // applyPaddings.
            rootView.viewTreeObserver.removeOnGlobalLayoutListener(this)
            val isEdgeToEdge = activity.isKeyboardVisible(activity.window)
            // When isKeyboardVisible reports true, the bottom margin is menu_bottom_element_margin
            // plus octa_1_margin, truncated to whole pixels.
            if (isEdgeToEdge) {
                ViewAnimations.setMargin(
                    paddingView,
                    activity.resources.getDimension(R.dimen.menu_bottom_element_margin).plus(
                        activity.resources.getDimension(R.dimen.octa_1_margin),
                    ).toInt(),
                    ViewAnimations.MarginSide.BOTTOM,
                )
            } else {
                // Otherwise the bottom margin is menu_bottom_element_margin plus the navigation
                // bar height minus smallest_margin, for example 40 + 63 - 4 = 99 px. With a null
                // context, the bar height is read through the activity and nothing is subtracted.
                ViewAnimations.setMargin(
                    paddingView,
                    activity.resources.getDimension(R.dimen.menu_bottom_element_margin).plus(
                        ScreenUtils.getNavigationBarHeight(context ?: activity),
                    ).minus(context?.resources?.getDimension(R.dimen.smallest_margin) ?: 0f).toInt(),
                    ViewAnimations.MarginSide.BOTTOM,
                )
            }

            // The top margin is small_margin truncated to an int, plus medium_margin on devices
            // matched by any of the three SystemUtils checks; for example 8 + 16 = 24 px. A null
            // context makes both terms 0.
            if (topPaddingView != null) {
                ViewAnimations.setMargin(
                    topPaddingView,
                    (
                        (
                            (
                                (
                                    context?.resources?.getDimension(R.dimen.small_margin)
                                        ?: 0f
                                    ).toInt()
                                ).plus(
                                if (SystemUtils.hasMiuiAutoStart() ||
                                    SystemUtils.isVivo() ||
                                    SystemUtils.isPixel9Pro()
                                ) {
                                    context?.resources?.getDimension(R.dimen.medium_margin)
                                        ?.toInt() ?: 0
                                } else {
                                    0
                                }
                            )
                        )
                    ),
                    ViewAnimations.MarginSide.TOP,
                )
            }

            // Runs after both margins are set and passes the keyboard flag and the given context,
            // so the caller can adjust its own views to match.
            callback?.invoke(isEdgeToEdge, context)
        }
    }
}
