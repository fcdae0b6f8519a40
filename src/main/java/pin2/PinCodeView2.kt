package pin2

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ProgressBar
import app.map.descriptor.ButtonStyle
import app.ui.base.BaseCustomView
import app.ui.base2.Callback
import com.zenrenix.obsavan.view.view.main_menu.TopBarView
import pin.PinInfoView
import pin.PinInputView
import pin.PinResetView

/**
 * The PIN screen's content: one of the intro or fingerprint info, the code input or the code reset,
 * chosen by the display mode, with a progress spinner over it.
 */
class PinCodeView2(context: Context) : BaseCustomView(context), PinCodeView {

    private val infoView = PinInfoView(context)
    private val inputView = PinInputView(context)
    private val resetView = PinResetView(context)
    private val progressBar = ProgressBar(context)
    private var topBarView: TopBarView? = null
    private var displayMode = DisplayMode.NONE

    init {
        val match = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        for (child in listOf<View>(infoView, inputView, resetView)) {
            child.visibility = GONE
            addView(child, match)
        }
        progressBar.visibility = GONE
        // Here the code input sets a new PIN (typed twice); checking one is the start's PIN screen.
        inputView.setWorkMode(PinInputView.PinInputMode.SET)
        inputView.showAlert()
        addView(progressBar, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER))
    }

    override fun showAlert() {}

    override fun setupCodeInputView(listener: PinInputView.PinInputListener?) {
        inputView.setListener(listener)
    }

    override fun setupCodeResetView(listener: PinResetView.PinResetListener?) {
        resetView.setListener(listener)
    }

    override fun setupPinInfoView(listener: PinInfoView.PinInfoListener?) {
        infoView.setListener(listener)
    }

    override fun setupTopBar(topBarView: TopBarView, closeCallback: Callback?) {
        this.topBarView = topBarView
        topBarView.run {
            setShouldShowTitle(true)
            configureTitleView()
            setBackgroundType(ButtonStyle.WHITE)
            setBackBackgroundType(ButtonStyle.WHITE)
            setClickListener { closeCallback?.call() }
            setBackButtonFlags(false, false)
            showAlert()
        }
    }

    override fun setTitle(title: String?) {
        topBarView?.setTitle(title)
    }

    override fun getDisplayMode(): DisplayMode = displayMode

    /** Shows the part of the screen that belongs to mode and hides the others. */
    override fun setDisplayMode(mode: DisplayMode) {
        displayMode = mode
        when (mode) {
            DisplayMode.INTRO -> {
                infoView.setMode(PinInfoView.PinInfoMode.INTRO)
                infoView.showIntroInfo()
            }
            DisplayMode.FINGER_INFO -> infoView.showFingerprintInfo()
            else -> {}
        }
        infoView.visibility = if (mode == DisplayMode.INTRO || mode == DisplayMode.FINGER_INFO) VISIBLE else GONE
        inputView.visibility = if (mode == DisplayMode.CODE_INPUT) VISIBLE else GONE
        resetView.visibility = if (mode == DisplayMode.CODE_RESET) VISIBLE else GONE
    }

    /** The top bar's back button shows only while the buttons are enabled. */
    override fun setButtonsEnabled(isEnabled: Boolean) {
        topBarView?.run {
            setBackButtonFlags(isEnabled, false)
            showAlert()
        }
    }

    override fun setProgressVisible(progressVisible: Boolean) {
        progressBar.visibility = if (progressVisible) VISIBLE else GONE
    }

    override fun hideKeyboard() {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(windowToken, 0)
    }
}
