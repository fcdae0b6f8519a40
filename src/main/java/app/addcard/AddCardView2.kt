/*
 * Inflates the add-card layout into itself and implements AddCardView, swapping one of two content
 * views, a native card form or a web view, into the add_card_container. Both content views are
 * built once in init and kept, so their listener and URL survive switching back and forth. Callers
 * drive the screen through the interface: the show methods pick content, setProgressVisible covers
 * the form with a spinner, showConfirmDialog posts a Snackbar on rootView, and showMessage and
 * finishScreen reconfigure the action button.
 */
package app.addcard

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.material.snackbar.Snackbar
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.view.view.main_menu.TopBarView

import app.addcard2.AddCardWebView
import app.addcard2.CardInputView
import app.map.descriptor.ButtonStyle
import app.ui.base.BaseCustomView
import app.ui.base2.Callback

class AddCardView2(context: Context) : BaseCustomView(context), AddCardView {

    lateinit var rootView: ConstraintLayout

    private lateinit var waitProgress: ProgressBar
    private lateinit var whiteBackgroundView: View
    private lateinit var addCardButton: Button

    private lateinit var errorTextView: TextView

    private var snackbar: Snackbar? = null

    private lateinit var addCardAppType: CardInputView
    private lateinit var addCardWebType: AddCardWebView

    init {
        init()
    }

    /**
     * Inflating with attachToRoot true puts the layout's children inside this view, so bindViews
     * can find them; setErrorText must run after bindViews because errorTextView is lateinit.
     */
    private fun init() {
        LayoutInflater.from(context).inflate(R.layout.layout_add_card_view, this, true)
        bindViews()

        // Each content view is created here once, so later calls reuse the same instance and its
        // state.
        addCardAppType = CardInputView(context)
        addCardWebType = AddCardWebView(context)

        setErrorText()
    }

    private fun bindViews() {
        rootView = findViewById(R.id.root_view)

        waitProgress = findViewById(R.id.add_card_progress)
        whiteBackgroundView = findViewById(R.id.transparent_white_background)
        addCardButton = findViewById(R.id.add_card_button)

        errorTextView = findViewById(R.id.add_card_error_msg)
    }

    override fun setActionButtonState(isActive: Boolean) {
        addCardButton.isEnabled = isActive
    }

    override fun showCardType(listener: CardInputView.CardListener) {
        // Replacement is skipped when the card form is already in the container.
        if (!isViewInGroupById(R.id.add_card_container, addCardAppType))
            replaceViewInGroupById(R.id.add_card_container, addCardAppType)
        // Only the first listener is kept; later listener arguments are ignored while one is set.
        if (addCardAppType.listener == null)
            addCardAppType.listener = listener
    }

    override fun showOptions(url: String?, listener: AddCardWebView.Listener) {
        // The URL is updated on every call, even when the web view is already showing.
        addCardWebType.urlString = url
        if (!isViewInGroupById(R.id.add_card_container, addCardWebType))
            replaceViewInGroupById(R.id.add_card_container, addCardWebType)
        if (addCardWebType.listener == null)
            addCardWebType.listener = listener
        addCardWebType.showAlert()
    }

    override fun setInputEnabled(isEnabled: Boolean) {
        addCardAppType.setInputsEnabled(isEnabled)
    }

    fun setErrorText() {
        errorTextView.text = context.getText(R.string.dialog_about_unable_to_cancel_order_title)
    }

    override fun showAlert() {

    }

    /**
     * The white background and the spinner are always shown or hidden together.
     */
    override fun setProgressVisible(visible: Boolean) {
        if (visible) {
            whiteBackgroundView.visibility = VISIBLE
            waitProgress.visibility = VISIBLE
        }
        else {
            whiteBackgroundView.visibility = GONE
            waitProgress.visibility = GONE
        }
    }

    override fun showConfirmDialog(
        message: String,
        btnText: String?,
        action: (() -> Unit)?
    ) {
        // One Snackbar is reused while hidden. A visible one is dismissed and replaced by a new one
        // with the new text and action.
        if (snackbar?.isShown == true) {
            snackbar?.dismiss()
            snackbar = null
        }

        // A new Snackbar is made only when none is kept; the setText and setAction calls below
        // then apply the current message and action to a new or reused instance alike.
        if (snackbar == null) {
            snackbar = Snackbar.make(rootView, message, Snackbar.LENGTH_SHORT)
        }

        snackbar?.setText(message)
        // A null btnText falls back to the default button string; a click dismisses the Snackbar
        // before running the action.
        snackbar?.setAction(btnText ?: context.getString(R.string.app_error_dialog_btn)) {
            snackbar?.dismiss()
            action?.invoke()
        }

        snackbar?.show()
    }

    override fun showMessage(message: String, showButton: Boolean, action: () -> Unit) {
        // Each call replaces the button's click listener, so only the latest action runs.
        addCardButton.text = message
        addCardButton.visibility = if (showButton) VISIBLE else GONE
        addCardButton.setOnClickListener {
            action()
        }
    }

    override fun setFormEnabled(isEnabled: Boolean) {
        errorTextView.visibility = if (isEnabled) VISIBLE else GONE
    }

    override fun finishScreen() {
        addCardButton.visibility = GONE
        // Clearing the listener stops a hidden button from running an old action.
        addCardButton.setOnClickListener(null)
    }

    override fun refresh() {
        // The reference is kept after dismissal, so a later showConfirmDialog can reuse this
        // instance.
        if (snackbar?.isShown == true) {
            snackbar?.dismiss()
        }
    }

    override fun initTopBar(topBar: TopBarView, clickListener: Callback?, titleText: String) {
        topBar.setShouldShowTitle(true)
        topBar.setBackButtonFlags(true, false)
        topBar.configureTitleView()
        topBar.setBackgroundType(ButtonStyle.WHITE)
        topBar.setBackBackgroundType(ButtonStyle.WHITE)
        // Clicks are forwarded only when a clickListener was given.
        topBar.setClickListener {
            clickListener?.call()
        }
        topBar.setTitle(titleText)
        topBar.showAlert()
    }

}
