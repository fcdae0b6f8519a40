/*
 * Hosts a privacy-policy screen that switches between a text mode in currentContentView with
 * clickable links and a document list held by a UserAgreementView, which configurePolicyAdapter
 * places in the layout container. Construction inflates the layout and resolves the child views
 * once, so every later call works on those cached references through safe calls. Each show method
 * sets the visibility of the text view and the accept button, and the two callback variants bind
 * the caller's callback to the button click. showTextWithCallback adds the top margin to the text
 * and showText removes it.
 */
package privacy

import android.content.Context
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.zenrenix.obsavan.provider.auth_provider.models.UserAgreement
import app.agreement.UserAgreementView
import app.agreement.UserAgreementView.AgreementListener
import app.map.descriptor.ButtonStyle
import app.ui.base.BaseCustomView
import app.ui.base2.Callback
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.view.view.main_menu.TopBarView

class PrivacyPolicyView2(context: Context) : BaseCustomView(context), PrivacyPolicyView {

    /**
     * Stays null until findViews runs from init; shows either the change notice or the policy
     * text.
     */
    private var currentContentView: TextView? = null
    private var acceptButton: Button? = null
    /**
     * Created once in findViews and reused, so each configurePolicyAdapter call reconfigures the
     * same instance instead of building a new one.
     */
    private var policyAdapter: UserAgreementView? = null

    init {
        initViews()
    }

    /**
     * Initialize and add view to layout.
     */
    private fun initViews() {
        // The layout is attached to this view as root, which lets findViews look up the children
        // with findViewById on this.
        LayoutInflater.from(context).inflate(R.layout.layout_privacy_policy_view, this, true)
        findViews()
    }

    /**
     * Update views text fields.
     */
    private fun updateTexts() {
        // showTextWithCallback overwrites this text right after the call, so on that path only the
        // button label stays.
        currentContentView?.text = context.getText(R.string.privacy_policy_changes_header)
        acceptButton?.text = context.getText(R.string.privacy_policy_title)
    }

    /**
     * Styles the bar with white backgrounds and routes its click to callback; a null callback
     * makes the click do nothing.
     */
    override fun setupTopBar(topBarView: TopBarView, callback: Callback?, title: String, hasBackButton: Boolean) {
        topBarView.apply {
            setShouldShowTitle(true)
            setBackButtonFlags(hasBackButton, false)
            configureTitleView()
            setBackgroundType(ButtonStyle.WHITE)
            setBackBackgroundType(ButtonStyle.WHITE)
            setClickListener {
                callback?.call()
            }
            setTitle(title)
            // Inside apply this resolves to a showAlert member of TopBarView if one exists,
            // otherwise to this view's no-op override.
            showAlert()
        }
    }

    /**
     * Find views and initialize them.
     */
    private fun findViews() {
        currentContentView = findViewById(R.id.privacy_current_content)
        acceptButton = findViewById(R.id.privacy_accept)
        policyAdapter = UserAgreementView(context)
    }

    /**
     * Helper method to change button state.
     */
    override fun setAcceptButtonState(enable: Boolean) {
        acceptButton?.apply {
            isEnabled = enable
            isClickable = enable
            isFocusable = enable
            // The label is reset on every state change, whether enabling or disabling.
            text = context.getText(R.string.privacy_policy_title)
        }
    }

    /**
     * Show user agreements as adapter.
     */
    fun configurePolicyAdapter(documents: List<UserAgreement>?, listener: AgreementListener?, aboutAppText: String?, selectionEnabled: Boolean) {
        // All four settings are reapplied on each call, so values from an earlier call are always
        // replaced.
        policyAdapter?.run {
            setSelectable(selectionEnabled)
            updateAgreements(documents)
            this.listener = listener
            this.aboutAppText = aboutAppText
        }
        // Runs on every call, so the container gets the same adapter view each time.
        replaceViewInGroupById(R.id.auth_view_privacy_content, policyAdapter)
    }

    /**
     * Show documents and callback
     * Show change text in current content view.
     */
    override fun showDocumentsWithCallback(
        documents: List<UserAgreement>?,
        listener: AgreementListener?,
        changeText: String?,
        callback: () -> Unit
    ) {
        // Documents are selectable here and aboutAppText is cleared. The accept button is shown.
        configurePolicyAdapter(documents, listener, null, true)
        // Replaces any earlier click listener, and callback runs on each tap with no guard against
        // repeated taps.
        acceptButton?.visibility = View.VISIBLE
        acceptButton?.setOnClickListener {
            callback()
        }
        currentContentView?.visibility = View.VISIBLE
        // movementMethod and top margin are left as an earlier showText or showTextWithCallback
        // set them.
        currentContentView?.text = changeText
    }

    /**
     * Show message and callback
     * Show accept button.
     */
    override fun showTextWithCallback(content: Spanned, callback: () -> Unit) {
        updateTexts()
        currentContentView?.text = content
        // Link spans in the text react to taps only with this movement method; without it they
        // render but do nothing.
        currentContentView?.movementMethod = LinkMovementMethod.getInstance()
        currentContentView?.visibility = View.VISIBLE
        acceptButton?.visibility = View.VISIBLE
        acceptButton?.setOnClickListener {
            callback()
        }
        applyTopMargin(true)
    }

    /**
     * Show documents as adapter data and hide accept button.
     */
    override fun showDocuments(
        documents: List<UserAgreement>?,
        listener: AgreementListener?,
        aboutAppText: String?
    ) {
        // Selection is off here, unlike showDocumentsWithCallback, which passes true.
        configurePolicyAdapter(documents, listener, aboutAppText, false)
        acceptButton?.visibility = View.GONE
        currentContentView?.visibility = View.GONE
        // Leaves the button disabled for any later mode that only makes it visible, until
        // setAcceptButtonState(true) is called.
        setAcceptButtonState(false)
    }

    /**
     * Show html text in current content view.
     */
    override fun showText(text: Spanned) {
        currentContentView?.text = text
        currentContentView?.movementMethod = LinkMovementMethod.getInstance()
        currentContentView?.visibility = View.VISIBLE
        acceptButton?.visibility = View.GONE
        // Drops the previous callback so the hidden button no longer holds it.
        acceptButton?.setOnClickListener(null)
        applyTopMargin(false)
    }

    override fun showAlert() = Unit

    /**
     * Change top margin for content view.
     */
    fun applyTopMargin(shouldApply: Boolean) {
        // The cast requires the text view's layout params to be MarginLayoutParams and fails
        // otherwise.
        val marginParams = currentContentView?.layoutParams as ViewGroup.MarginLayoutParams
        marginParams.topMargin = if (shouldApply) {
            // getDimension returns pixels as a float and toInt truncates it, for example 24.75
            // becomes 24.
            context.resources.getDimension(R.dimen.large_margin).toInt()
        } else {
            0
        }
        currentContentView?.layoutParams = marginParams
        currentContentView?.requestLayout()
    }
}
