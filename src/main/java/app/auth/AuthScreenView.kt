/*
 * Hosts a set of authentication sub-screens in one custom view and shows one at a time inside the
 * content container. Every child screen is built once at construction and reused; each show method
 * rebinds a child's text and handlers, then swaps it into the container with
 * replaceViewInGroupById. Setters and getters find their target by checking which child is
 * currently attached to the window, in a fixed order per method, and do nothing when none matches.
 * The top bar exists only after setTopBar stores it, and web page callbacks come back through the
 * PageLoadListener methods to update the attached form.
 */
package app.auth

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout

import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.ui.auth.AuthActivity
import com.zenrenix.obsavan.utils.BitmapUtils
import com.zenrenix.obsavan.view.fragments.WebFragment
import com.zenrenix.obsavan.view.view.main_menu.TopBarView

import app.agreement.UserAgreementView
import app.country.CountrySelectViewModel
import com.zenrenix.obsavan.provider.auth_provider.models.UserAgreement
import app.map.descriptor.ButtonStyle
import app.ui.base.BaseCustomView
import app.ui.base2.Callback
import app.auth.profile.AuthProfileView
import auth.reset.AuthResetCodeInputView
import auth.reset.AuthResetInfoView
import auth.reset.AuthResetPhoneView
import auth.view.AuthPhoneInputView
import auth.view.CodeInputView
import auth.view.CountrySelectView
import auth.view.MailConfirmationView
import auth.view.MailInputView
import auth.view.PasswordAuthView

/**
 * Implements AuthView so callers drive the screens through that interface, and
 * WebFragment.PageLoadListener so agreement pages opened from showList can report back through
 * onPageLoaded and onPageError.
 */
class AuthScreenView(context: Context) : BaseCustomView(context), AuthView,
    WebFragment.PageLoadListener {

    /**
     * Assigned from the inflated layout, but every swap below addresses the container by
     * R.id.content_container instead of reading this field.
     */
    private var contentContainer: FrameLayout? = null
    /**
     * The child screen fields are nullable only because bindChildViews assigns them after
     * construction; from then on each holds one instance that is reused for every show call, so a
     * new call overwrites the handlers of the last one.
     */
    private var loginView: PasswordAuthView? = null
    private var phoneView: AuthPhoneInputView? = null
    private var mailConfirmationView: MailConfirmationView? = null
    private var mailEntryView: MailInputView? = null
    private var codeEntryView: CodeInputView? = null
    private var profileDataView: AuthProfileView? = null
    private var phoneNumberView: AuthResetPhoneView? = null
    private var smsCodeView: AuthResetCodeInputView? = null
    private var credentialsView: AuthResetInfoView? = null
    private var countryPickerView: CountrySelectView? = null
    /**
     * Stays null until setTopBar runs, so setTopBarTitle has no effect before that.
     */
    private var topBar: TopBarView? = null

    /**
     * Inflation runs during construction, so every child screen exists before any AuthView method
     * can be called.
     */
    init {
        inflateLayout()
    }

    /**
     * The drawable is passed on only while the profile screen is attached; otherwise it is dropped
     * and not kept for later.
     */
    override fun setProfileImage(drawable: Drawable?) {
        if ((profileDataView?.isAttachedToWindow == true)) {
            profileDataView?.setProfileImage(drawable)
        }
    }

    /**
     * Same rule as the Drawable overload: a bitmap that arrives while the profile screen is
     * detached is discarded.
     */
    override fun setProfileImage(image: Bitmap?) {
        if ((profileDataView?.isAttachedToWindow == true)) {
            profileDataView?.setProfileImage(image)
        }
    }

    /**
     * A getter, so each read builds a fresh tinted drawable; setTopBar reads it only when an
     * action listener is supplied.
     */
    private val actionIcon: Drawable
        get() = BitmapUtils.createTintedIcon(
            context,
            R.drawable.ic_remove_user_data,
            R.color.track_item_disable_text_color,
            R.color.order_history_header_text_color
        )

    private fun inflateLayout() {
        // Inflates with attachToRoot false and then adds the result, so the layout root becomes
        // the single direct child of this view.
        addView(LayoutInflater.from(context).inflate(R.layout.layout_auth_new_view, this, false))
        bindChildViews()
    }

    /**
     * The child screens are created in code rather than found in the layout, so none of them is
     * attached until a show method swaps it into the container.
     */
    private fun bindChildViews() {
        contentContainer = findViewById(R.id.content_container)
        mailConfirmationView = MailConfirmationView(context)
        mailEntryView = MailInputView(context)
        codeEntryView = CodeInputView(context)
        loginView = PasswordAuthView(context)
        phoneView = AuthPhoneInputView(context)
        profileDataView = AuthProfileView(context)
        smsCodeView = AuthResetCodeInputView(context)
        credentialsView = AuthResetInfoView(context)
        phoneNumberView = AuthResetPhoneView(context)
        countryPickerView = CountrySelectView(context)
    }

    /**
     * Hides the keyboard for the first child that has focus, in the listed order. The country
     * picker is not checked, so focus there falls to the else branch, which hides it through this
     * view.
     */
    override fun resetForm() {
        when {
            (codeEntryView?.hasFocus() == true) -> hideKeyboard(codeEntryView)
            (loginView?.hasFocus() == true) -> hideKeyboard(loginView)
            (phoneView?.hasFocus() == true) -> hideKeyboard(phoneView)
            (mailConfirmationView?.hasFocus() == true) -> hideKeyboard(mailConfirmationView)
            (mailEntryView?.hasFocus() == true) -> hideKeyboard(mailEntryView)
            (profileDataView?.hasFocus() == true) -> hideKeyboard(profileDataView)
            (smsCodeView?.hasFocus() == true) -> hideKeyboard(smsCodeView)
            (credentialsView?.hasFocus() == true) -> hideKeyboard(credentialsView)
            (phoneNumberView?.hasFocus() == true) -> hideKeyboard(phoneNumberView)
            else -> hideKeyboard(this)
        }
    }

    /**
     * Forwards to the first attached child in this order; the order decides the result only if
     * more than one is attached, and nothing happens when none is.
     */
    override fun showAlert() {
        when {
            (mailConfirmationView?.isAttachedToWindow == true) -> mailConfirmationView?.showAlert()
            (mailEntryView?.isAttachedToWindow == true) -> mailEntryView?.showAlert()
            (codeEntryView?.isAttachedToWindow == true) -> codeEntryView?.showAlert()
            (loginView?.isAttachedToWindow == true) -> loginView?.showAlert()
            (phoneView?.isAttachedToWindow == true) -> phoneView?.showAlert()
            (profileDataView?.isAttachedToWindow == true) -> profileDataView?.showAlert()
            (smsCodeView?.isAttachedToWindow == true) -> smsCodeView?.showAlert()
            (credentialsView?.isAttachedToWindow == true) -> credentialsView?.showAlert()
            (phoneNumberView?.isAttachedToWindow == true) -> phoneNumberView?.showAlert()
            (countryPickerView?.isAttachedToWindow == true) -> countryPickerView?.showAlert()
        }
    }

    /**
     * Sets the mail entry header to the given address and its action handler, then swaps the
     * screen in.
     */
    override fun showMessageWithAction(mail: String, actionHandler: (() -> Unit)) {
        mailEntryView?.let { view ->
            view.setHeader(mail)
            view.setActionButtonHandler(actionHandler)
            replaceViewInGroupById(R.id.content_container, view)
        }
    }

    override fun showDialogWithActions(
        phone: String?,
        prefix: String,
        phoneInputHandler: ((phone: String) -> Unit),
        mask: String,
        authActionInputHandler: (() -> Unit)
    ) {
        // Binds the phone field of the reset phone screen with its prefix and mask, sets the
        // action handler, then shows the screen.
        phoneNumberView?.let { view ->
            view.bindPhoneInput(phone, prefix, phoneInputHandler, mask)
            view.setActionButtonHandler(authActionInputHandler)
            replaceViewInGroupById(R.id.content_container, view)
        }
    }

    override fun showList(
        list: MutableList<UserAgreement>?,
        listener: UserAgreementView.AgreementListener?,
        title: String?
    ) {
        // A new WebFragment is made on each call and given this view as host, which is the
        // PageLoadListener that receives its page callbacks.
        val webFragment = WebFragment()
        webFragment.setHostActivity(this)
        // The local copy of the mutable property lets Kotlin smart-cast it, so showAgreements is
        // called without a safe call. The phone screen takes priority, and the login screen is
        // used only when it is attached; if neither is, the fragment goes unused.
        val phoneView = phoneView
        if (phoneView?.isAttachedToWindow == true) {
            phoneView.showAgreements(
                webFragment,
                list,
                listener,
                title
            )
        } else {
            loginView?.let { view ->
                if (view.isAttachedToWindow == true) {
                    view.showPrivacyContent(webFragment, list, listener, title)
                }
            }
        }
    }

    override fun showTimerMessage(
        message: SpannableStringBuilder?, codeLength: Int,
        codeInputHandler: ((code: String) -> Unit), repeatCodeHandler: (() -> Unit),
        enterClickHandler: (() -> Unit), longClickHandler: (() -> Unit)
    ) {
        // Configures the code entry screen: length, header, and input, enter and repeat handlers,
        // then swaps it in.
        codeEntryView?.let { view ->
            view.setCodeLength(codeLength)
            view.setHeaderText(message)
            view.setCodeInputHandler(codeInputHandler)
            view.setEnterButtonHandler(enterClickHandler)
            view.setRepeatButtonHandler(repeatCodeHandler)
            // The Unit handler is wrapped in a lambda that returns true, as Android long-click
            // listeners report through their Boolean result whether the click was consumed.
            view.setLongClickHandler { longClickHandler(); true }
            replaceViewInGroupById(R.id.content_container, view)
        }
    }

    /**
     * Checks the accept box on whichever form is attached, with the login form checked first.
     */
    override fun onPageLoaded() {
        if (loginView?.isAttachedToWindow == true) {
            loginView?.setAcceptCheckBox(true)
        } else if (phoneView?.isAttachedToWindow == true) {
            phoneView?.setAcceptCheckBox(true)
        }
    }

    override fun showStyledMessage(
        message: SpannableStringBuilder?, codeLength: Int,
        codeInputHandler: ((code: String) -> Unit), repeatCodeHandler: (() -> Unit),
        longClickHandler: (() -> Unit)
    ) {
        // Does the same as showTimerMessage, but for the reset code screen, which has no enter
        // handler.
        smsCodeView?.let { view ->
            view.setHeaderText(message)
            view.setMaxCodeLength(codeLength)
            view.setCodeInputHandler(codeInputHandler)
            view.setRepeatButtonHandler(repeatCodeHandler)
            view.setLongClickHandler { longClickHandler(); true }
            replaceViewInGroupById(R.id.content_container, view)
        }
    }

    /**
     * Puts the text and input handler into whichever code screen is attached, preferring the code
     * entry screen over the reset code screen.
     */
    override fun showInputDialog(text: String?, inputHandler: ((text: String) -> Unit)) {
        if (codeEntryView?.isAttachedToWindow == true) {
            codeEntryView?.setCodeText(text, inputHandler)
        } else if (smsCodeView?.isAttachedToWindow == true) {
            smsCodeView?.bindCodeInput(text, inputHandler)
        }
    }

    override fun onPageError() {
        // Reports through the activity only when the view's context is itself an AuthActivity;
        // with any other context this step is skipped and only the form update below runs.
        val activity = context
        if (activity is AuthActivity) {
            activity.onItemSelected(R.string.dialog_about_unable_to_cancel_order_title)
        }
        // When the login form is attached, its checkbox and action button get true; when only the
        // phone form is attached, both get false.
        if (loginView?.isAttachedToWindow == true) {
            loginView?.setAcceptCheckBox(true)
            loginView?.setActionButton(true)
        } else if (phoneView?.isAttachedToWindow == true) {
            phoneView?.setAcceptCheckBox(false)
            phoneView?.setActionButton(false)
        }
    }

    override fun showRetry(actionHandler: (() -> Unit)) {
        // The animation starts only after the swap, so it plays on a screen that is already in the
        // container.
        mailConfirmationView?.let { view ->
            view.setActionButtonHandler(actionHandler)
            replaceViewInGroupById(R.id.content_container, view)
            view.playAnimationDelayed()
        }
    }

    override fun setSelectedItems(
        list: MutableList<UserAgreement>?,
        selectedCountryCode: Int?
    ) {
        // Uses the same local-copy smart cast and phone-first order as showList. The list and
        // country code reach the login form only when the phone form is not attached.
        val phoneView = phoneView
        if (phoneView?.isAttachedToWindow == true) {
            phoneView.updateAgreements(list, selectedCountryCode)
        } else {
            loginView?.let { view ->
                if (view.isAttachedToWindow == true) {
                    view.setPrivacyAgreements(list, selectedCountryCode)
                }
            }
        }
    }

    /**
     * Returns the action button of the first attached screen, checked in the order written. The
     * result is null when none of the checked screens is attached.
     */
    override fun getAuthorizeActionButton(): Button? {
            var button: Button? = null
            if ((phoneView?.isAttachedToWindow == true)) {
                button = phoneView?.actionButton
            } else if ((loginView?.isAttachedToWindow == true)) {
                button = loginView?.actionButton
            } else if ((phoneView?.isAttachedToWindow == true)) {
                button = loginView?.actionButton
            } else if ((profileDataView?.isAttachedToWindow == true)) {
                button = profileDataView?.actionButton
            } else if ((phoneNumberView?.isAttachedToWindow == true)) {
                button = phoneNumberView?.actionButton
            }
            return button
        }

    /**
     * Prefers the reset code screen over the code entry screen, and returns null when neither is
     * attached.
     */
    override fun getCodeInputView(): View? {
            if ((smsCodeView?.isAttachedToWindow == true)) {
                return smsCodeView?.codeInputView
            } else if (codeEntryView?.isAttachedToWindow == true) {
                return codeEntryView?.codeInputView
            }
            return null
        }

    /**
     * Checks the mail entry screen before the mail confirmation screen, and returns null when
     * neither is attached.
     */
    override fun getMailConfirmationActionButton(): Button? {
            var button: Button? = null
            if ((mailEntryView?.isAttachedToWindow == true)) {
                button = mailEntryView?.mailConfirmationActionButton
            } else if ((mailConfirmationView?.isAttachedToWindow == true)) {
                button = mailConfirmationView?.mailConfirmationActionButton
            }
            return button
        }

    /**
     * The local is typed as Button but returned as View, checking the code entry screen first and
     * then the reset code screen.
     */
    override fun getRepeatButton(): View? {
        var button: Button? = null
        if (codeEntryView?.isAttachedToWindow == true) {
            button = codeEntryView?.repeatButton
        } else if ((smsCodeView?.isAttachedToWindow == true)) {
            button = smsCodeView?.repeatButton
        }
        return button
    }

    override fun showMultiFieldDialog(
        userName: String?,
        userNameHandler: ((name: String) -> Unit)?,
        phone: String?,
        prefix: String,
        phoneInputHandler: ((phone: String) -> Unit),
        mask: String,
        mail: String?,
        mailHandler: ((mail: String) -> Unit)?,
        authActionInputHandler: (() -> Unit),
        actionText: String?,
        checkActionInputHandler: ((Boolean) -> Unit),
        separatePrefix: String?,
        prefixClickHandler: (() -> Unit)?
    ) {
        // Binds every field of the phone form. Its phone IME options depend on whether a mail
        // handler was given, and the prefix click handler and separate prefix are set as
        // properties.
        phoneView?.let { view ->
            view.bindUserNameInput(userName, userNameHandler)
            view.bindPhoneInput(phone, prefix, phoneInputHandler, mask)
            view.bindMailInput(mail, mailHandler)
            view.setAuthActionHandler(authActionInputHandler, actionText)
            view.setAcceptCheckHandler(checkActionInputHandler)
            view.setPhoneImeOptions(mailHandler != null)
            view.prefixClickHandler = prefixClickHandler
            view.separatePrefix = separatePrefix
            // Unlike the other show methods, the swap is skipped when the phone form is already in
            // the container, so a repeated call only rebinds the form.
            if (!isViewInGroupById(R.id.content_container, view)) {
                replaceViewInGroupById(R.id.content_container, view)
            }
        }
    }

    override fun showConfirmDialog(
        login: String?,
        password: String?,
        loginCopyHandler: (() -> Unit),
        passCopyHandler: (() -> Unit),
        nextClickHandler: (() -> Unit)
    ) {
        // Fills in the login and password, each with its copy handler, sets the next handler, then
        // shows the credentials screen.
        credentialsView?.let { view ->
            view.setLoginInfo(login, loginCopyHandler)
            view.setPasswordInfo(password, passCopyHandler)
            view.setNextHandler(nextClickHandler)
            replaceViewInGroupById(R.id.content_container, view)
        }
    }

    override fun showFormDialog(
        login: String?,
        loginInputHandler: ((login: String) -> Unit),
        pass: String?,
        passInputHandler: ((pass: String) -> Unit),
        mail: String?,
        mailInputHandler: ((mail: String) -> Unit)?,
        passwordResetHandler: (() -> Unit)?,
        authActionInputHandler: (() -> Unit),
        actionText: String?,
        checkActionInputHandler: ((Boolean) -> Unit),
        checked: Boolean
    ) {
        // Binds the login form's fields. IME options depend on whether a mail handler exists, and
        // the checkbox gets its initial state and change handler before the form is swapped in.
        loginView?.let { view ->
            view.setLoginText(login, loginInputHandler)
            view.setPassText(pass, passInputHandler)
            view.setPasswordResetHandler(passwordResetHandler)
            view.setMailText(mail, mailInputHandler)
            view.setPhoneImeOptions(mailInputHandler != null)
            view.setActionButtonWithText(authActionInputHandler, actionText)
            view.setPrivacyCheckBox(checked, checkActionInputHandler)
            replaceViewInGroupById(R.id.content_container, view)
        }
    }

    /**
     * Sends the text and callback to the phone form if it is attached, otherwise to the login
     * form, and otherwise does nothing.
     */
    override fun showCancelable(text: String?, function: (() -> Unit)?) {
        if (phoneView?.isAttachedToWindow == true) {
            phoneView?.setCityResetInfo(text, function)
        } else if (loginView?.isAttachedToWindow == true) {
            loginView?.setCityReset(text, function)
        }
    }

    /**
     * Applies the birthday only while the profile screen is attached.
     */
    override fun setBirthDay(birthDay: String?) {
        if ((profileDataView?.isAttachedToWindow == true)) {
            profileDataView?.setBirthDay(birthDay)
        }
    }

    /**
     * This method, setTimeToNextRequest, setButtonsEnabled and setRepeatEnabled all follow one
     * rule: the code entry screen if attached, else the reset code screen, else nothing.
     */
    override fun setCodeInputState(isEnabled: Boolean) {
        if (codeEntryView?.isAttachedToWindow == true) {
            codeEntryView?.setCodeInputState(isEnabled)
        } else if (smsCodeView?.isAttachedToWindow == true) {
            smsCodeView?.setCodeInputState(isEnabled)
        }
    }

    override fun setTimeToNextRequest(message: SpannableStringBuilder?) {
        if (codeEntryView?.isAttachedToWindow == true) {
            codeEntryView?.setTimeToNextRequest(message)
        } else if (smsCodeView?.isAttachedToWindow == true) {
            smsCodeView?.setTimeToNextRequest(message)
        }
    }

    /**
     * The title id is resolved here, so an invalid resource id throws even when topBar is null.
     * The bar's showAlert call follows the title update.
     */
    override fun setTopBarTitle(titleId: Int) {
        topBar?.setTitle(context.getString(titleId))
        topBar?.showAlert()
    }

    override fun showSelectionDialog(
        counties: List<CountrySelectViewModel>?,
        countrySelectHandler: ((index: Int) -> Unit)
    ) {
        // Sets the country list and the handler, which receives the selected index, then shows the
        // picker.
        countryPickerView?.let { view ->
            view.counties = counties
            view.countrySelectHandler = countrySelectHandler
            replaceViewInGroupById(R.id.content_container, view)
        }
    }

    /**
     * The flag goes to each code screen's error indicator method, to the one attached.
     */
    override fun setButtonsEnabled(isEnabled: Boolean) {
        if (codeEntryView?.isAttachedToWindow == true) {
            codeEntryView?.setErrorIndicator(isEnabled)
        } else if (smsCodeView?.isAttachedToWindow == true) {
            smsCodeView?.setErrorVisible(isEnabled)
        }
    }

    override fun showBigDialog(
        imageClickHandler: (() -> Unit),
        rating: String?,
        ratingInputEnabled: Boolean,
        name: String?,
        nameHandler: ((name: String) -> Unit)?,
        phone: String?,
        mask: String,
        prefix: String,
        phoneInputHandler: ((phone: String) -> Unit),
        mail: String?,
        mailHandler: ((mail: String) -> Unit)?,
        birthDay: String?,
        birthDayHandler: (() -> Unit)?,
        dDayClearClickHandler: (() -> Unit),
        saveHandler: (() -> Unit),
        phoneInputEnabled: Boolean,
        nameInputEnabled: Boolean
    ) {
        // Binds every profile field, with enable flags for rating, name and phone, and birthday
        // clear and save handlers, then swaps the profile screen in.
        profileDataView?.let { view ->
            view.setDrawableHandler(imageClickHandler)
            view.setRating(rating, ratingInputEnabled)
            view.bindName(name, nameHandler, nameInputEnabled)
            view.bindPhone(phone, prefix, phoneInputHandler, mask, phoneInputEnabled)
            view.bindMail(mail, mailHandler)
            view.bindBirthDay(birthDay, birthDayHandler, dDayClearClickHandler)
            view.setPhoneImeOptions(mailHandler != null)
            view.setSaveHandler(saveHandler)
            replaceViewInGroupById(R.id.content_container, view)
        }
    }

    override fun setRepeatEnabled(enabled: Boolean) {
        if (codeEntryView?.isAttachedToWindow == true) {
            codeEntryView?.setErrorState(enabled)
        } else if (smsCodeView?.isAttachedToWindow == true) {
            smsCodeView?.setErrorState(enabled)
        }
    }

    /**
     * Configures the given bar, then keeps it in topBar as the last step, so later setTopBarTitle
     * calls target it.
     */
    override fun setTopBar(
        topBarView: TopBarView,
        titleId: Int,
        closeButtonVisibility: Boolean,
        homeButtonClickListener: Callback?,
        actionClickListener: TopBarView.ActionCallback?
    ) {
        topBarView.setShouldShowTitle(true)
        // Zero is never a valid Android resource id, so passing 0 keeps the bar's current title.
        if (titleId != 0) {
            topBarView.title = topBarView.context.getString(titleId)
        }
        topBarView.configureTitleView()
        topBarView.backgroundType = ButtonStyle.WHITE
        topBarView.backBackgroundType = ButtonStyle.WHITE
        // Clicks are sent to the home listener through invokeClick, which ignores a null listener.
        topBarView.setClickListener { v: View? ->
            invokeClick(
                homeButtonClickListener,
                v
            )
        }
        topBarView.setBackButtonFlags(closeButtonVisibility, false)
        // The action button gets the tinted icon only with a listener; otherwise both are set to
        // null.
        if (actionClickListener != null) {
            topBarView.setActionButton(actionIcon, actionClickListener)
        } else {
            topBarView.setActionButton(null, null)
        }
        topBarView.showAlert()
        topBar = topBarView
    }

    companion object {
        /**
         * The view argument is not used; a null callback makes this a no-op.
         */
        private fun invokeClick(callback: Callback?, view: View?) {
            callback?.let {
                it.call()
            }
        }
    }
}
