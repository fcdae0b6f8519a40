/*
 * Provides the same back-press, margin and connectivity handling as BackPressActivity, but on
 * BaseActivity, with a different margin formula and a callback that takes no parameters.
 * addBackPressCallback wraps a lambda in BaseBackPressCallback; a false return removes it and
 * dispatches the press again. applyPaddings installs a one-shot BaseContentLayoutListener on the
 * content view, which sets margins after the next layout and then calls back. The connectivity
 * receiver is registered in onResume and unregistered in onPause, so it is active only while the
 * activity is resumed.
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
import com.zenrenix.obsavan.view.activities.base.BaseActivity

abstract class BaseBackPressActivity: BaseActivity() {
    /**
     * The payment failure dialog is shown only if isOnline still reads false when the disconnect
     * arrives.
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
     * Unregistering before super.onPause keeps the receiver active only while the activity is
     * resumed.
     */
    override fun onPause() {
        unregisterConnectivityReceiver()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        registerConnectivityReceiver()
    }

    fun addBackPressCallback(callback: () -> Boolean) {
        onBackPressedDispatcher.addCallback(
            this,
            BaseBackPressCallback(
                callback = callback,
                activity = this,
            )
        )
    }

    /**
     * Being private, this is reached only from BaseBackPressCallback after it has removed itself;
     * the press then goes to the next enabled callback or to the default handling.
     */
    private fun removeBackPressCallbacks() {
        onBackPressedDispatcher.onBackPressed()
    }

    fun applyPaddings(
        context: Context?,
        paddingView: View?,
        topPaddingView: View? = null,
        function: (() -> Unit)? = null,
    ) {
        // Below API 36 this does nothing: neither the margins nor the callback are applied.
        if (Build.VERSION.SDK_INT < 36) return

        val rootView = findViewById<View>(android.R.id.content)
        rootView.viewTreeObserver.addOnGlobalLayoutListener(
            BaseContentLayoutListener(
                rootView = rootView,
                context = context,
                paddingView = paddingView,
                topPaddingView = topPaddingView,
                callback = function,
                activity = this,
            )
        )
    }

    private class BaseBackPressCallback(
        private val callback: () -> Boolean,
        private val activity: BaseBackPressActivity,
    ) : OnBackPressedCallback(true) {
        /**
         * True consumes the press and keeps the callback registered; false removes it permanently
         * and passes this press on.
         */
        override fun handleOnBackPressed() {
            if (!callback()) {
                remove()
                activity.removeBackPressCallbacks()
            }
        }
    }

    private class BaseContentLayoutListener(
        private val rootView: View,
        private val context: Context?,
        private val paddingView: View?,
        private val topPaddingView: View?,
        private val callback: (() -> Unit)?,
        private val activity: BaseBackPressActivity,
    ) : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // Removing the listener first makes the adjustment run once for each applyPaddings
            // call.
            rootView.viewTreeObserver.removeOnGlobalLayoutListener(this)

            val isEdgeToEdge = activity.isKeyboardVisible(activity.window)
            if (isEdgeToEdge) {
                ViewAnimations.setMargin(
                    paddingView,
                    activity.resources.getDimension(R.dimen.menu_bottom_element_margin).plus(
                        activity.resources.getDimension(R.dimen.octa_1_margin),
                    ).toInt(),
                    ViewAnimations.MarginSide.BOTTOM,
                )
            } else {
                // Without the keyboard, the bottom margin is only the navigation bar height as an
                // int, with no menu margin added; a null context falls back to the activity.
                ViewAnimations.setMargin(
                    paddingView,
                    ScreenUtils.getNavigationBarHeight(context ?: activity).toInt(),
                    ViewAnimations.MarginSide.BOTTOM,
                )
            }

            // The top margin is small_margin, doubled on devices where hasMiuiAutoStart is true,
            // for example 8 becomes 16 px. Each term is truncated separately, and a null context
            // gives 0.
            if (topPaddingView != null) {
                ViewAnimations.setMargin(
                    topPaddingView,
                    (
                        context?.resources?.getDimension(R.dimen.small_margin)
                            ?: 0f
                        ).toInt().plus(
                            if (SystemUtils.hasMiuiAutoStart()) {
                                context?.resources?.getDimension(R.dimen.small_margin)
                                    ?.toInt() ?: 0
                            } else {
                                0
                            },
                        ),
                    ViewAnimations.MarginSide.TOP,
                )
            }

            // Fires after both margins are set and does not report the keyboard state.
            callback?.invoke()
        }
    }
}
