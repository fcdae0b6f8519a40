/*
 * Drives an account-deletion form where the user retypes the stored phone, and only a confirmed
 * match enables the delete action. Each text change recomputes the shared phoneMatches flag, which
 * both the button state and the delete click handler read. A click runs two chained Single calls
 * off the main thread and sends the outcome to a success or failure path that updates buttons and
 * shows a dialog. On success, the dialog's button wipes local account, payment and cache data,
 * then signals the listener after a delay. bindView (through onEvent) must run before
 * showFormContent, setupTopBar or any handler, since view is lateinit.
 */
package com.zenrenix.obsavan.ui.account_delete

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.ObsavanApplication
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider
import com.zenrenix.obsavan.provider.auth_provider.internal.AuthCooldownHelper
import com.zenrenix.obsavan.provider.saved_addresses_provider.SavedAddressesProvider
import com.zenrenix.obsavan.view.view.main_menu.TopBarView
import app.analytics.AnalyticsManager
import app.promotion.PromoCodeController
import app.push2.PushMessageHandler
import app.payment.PaymentManager
import app.ui.base2.Callback
import clientinfo.ClientInfoManager
import config.AuthManager
import dialog.ObsavanBaseDialog
import activity.BaseActivity2
import logging.ErrorLogger
import app.accountdelete.AccountDeleteView as AccountDeleteScreen
import utils.FileUtils
import java.io.File
import javax.inject.Inject
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

class AccountDeletePresenter(private val context: Context) : AccountDeleteView {

    private lateinit var view: AccountDeleteScreen

    @Inject
    lateinit var analyticsProvider: AnalyticsManager

    @Inject
    lateinit var authProvider: AuthManager

    @Inject
    lateinit var loggingProvider: ErrorLogger

    @Inject
    lateinit var clientProvider: ClientInfoManager

    @Inject
    lateinit var applicationProvider: ApplicationProvider

    @Inject
    lateinit var paymentProvider: PaymentManager

    @Inject
    lateinit var promotionProvider: PromoCodeController

    @Inject
    lateinit var savedAddressesProvider: SavedAddressesProvider

    @Inject
    lateinit var pushProvider: PushMessageHandler

    private var listener: AccountDeleteView.AccountDeleteViewListener? = null

    /**
     * Set only by the phone text handler. The delete click does nothing while it is false, and a
     * failed delete restores the button from it.
     */
    private var phoneMatches = false

    /**
     * Holds the delete request. Once onStop disposes it, RxJava disposes any request added later
     * at once.
     */
    private val disposables = CompositeDisposable()

    /**
     * Id of the client that was current when deletion started, or -1 for none. clearLocalData uses
     * it to clear that client's payment and bonus entries and then resets it.
     */
    private var orderId = -1

    companion object {}

    init {
        injectDependencies()
    }

    private fun injectDependencies() {
        ObsavanApplication.getInstance().injector.component.injectAccountDeletePresenter(this)
    }

    /**
     * Returns helper text, or null for none. The error text appears only when the raw input passes
     * matchesStoredCredentials but the normalized comparison in isPhoneMatchingInput fails. Input
     * that fails the first check yields no message at all.
     */
    private fun validatePhone(input: String): String? {
        val matches = authProvider.matchesStoredCredentials(
            input,
            authProvider.countryCode,
        )
        if (!matches) return null
        if (isPhoneMatchingInput(input)) return null
        return context.getString(R.string.account_delete_incorrect_phone)
    }

    private fun isPhoneMatchingInput(input: String): Boolean {
        val storedPhone = authProvider.storedLogin
        // A null normalization is compared as an empty string, so it can match only an empty
        // stored login.
        val normalized = authProvider.normalizePhone(input.trim())
        return authProvider.matchesStoredCredentials(
            normalized ?: "",
            authProvider.countryCode,
        ) &&
            storedPhone.lowercase() == (normalized ?: "").lowercase()
    }

    // Masks every character of the stored phone except the last four.
    private fun buildPhoneHint(): String {
        val template = context.getString(R.string.account_delete_hint_msg)
        val storedPhone = authProvider.storedLogin
        // Example: a stored "5551234567" keeps "4567" and gets six stars, giving "******4567". A
        // login of four characters or fewer is shown in full with no stars.
        val digits = if (storedPhone.length > 4) storedPhone.substring(storedPhone.length - 4) else storedPhone
        val stars = "*".repeat(storedPhone.length - digits.length)
        return String.format(template, stars + digits)
    }

    private fun createPhoneTextHandler(): (String) -> Unit {
        // Runs on every text change, so the button state and helper text always follow the latest
        // input.
        return { text ->
            phoneMatches = isPhoneMatchingInput(text)
            view.setDeleteButtonState(phoneMatches)
            view.setHelperText(validatePhone(text))
        }
    }

    private fun createDeleteClickHandler(): () -> Unit {
        return {
            if (phoneMatches) {
                listener?.setButtonsEnabled(true, true)
                // The button stays off while the request runs, so repeated clicks can't start a
                // second deletion. The failure path turns it back on.
                view.setDeleteButtonState(false)
                listener?.onHideKeyboard(view.editView)
                deleteAccount()
            }
        }
    }

    private fun showDeleteError(error: Throwable) {
        val ctx = this.context
        // Dialogs are shown only when the context is a BaseActivity2. Otherwise the error is only
        // logged by the caller.
        if (ctx is BaseActivity2) {
            val title = ctx.getString(R.string.dialog_about_unable_to_cancel_order_title)
            // Error types other than the two mapped ones get an empty message under the generic
            // title.
            val message = when (error) {
                is AuthCooldownHelper.InvalidCodeException -> this.context.getString(R.string.account_delete_no_permission_error_msg)
                is AuthCooldownHelper.SessionExpiredException -> this.context.getString(R.string.account_delete_active_order_error_msg)
                else -> ""
            }
            ObsavanBaseDialog.DialogBuilder(ctx)
                .setTitle(title)
                .setMessage(message)
                .setButton0Res(R.string.app_error_dialog_btn, null)
                .setCancelable(true)
                .build(ObsavanBaseDialog.DialogBuilder.randomTag())
        }
    }

    private fun showResultDialog(success: Boolean) {
        if (success) {
            // Tokens and auth are cleared before the dialog appears, so the session is already
            // gone even when the context can't show a dialog.
            with(applicationProvider) {
                clearTokens()
                clearAuth()
                resetUserData()
            }
        }

        val ctx = this.context
        if (ctx is BaseActivity2) {
            val title = if (success) {
                ctx.getString(R.string.dialog_alert_title)
            } else {
                ctx.getString(R.string.dialog_about_unable_to_cancel_order_title)
            }
            val message = if (success) {
                this.context.getString(R.string.account_delete_success_dialog_msg)
            } else {
                this.context.getString(R.string.family_payments_data_load_failure_msg)
            }
            // The dialog is non-cancelable, so on success the only way out is the button, which
            // runs clearLocalData. The failure dialog's button has no action.
            val callback = if (success) ObsavanBaseDialog.ButtonCallback { clearLocalData() } else null
            ObsavanBaseDialog.DialogBuilder(ctx)
                .setTitle(title)
                .setMessage(message)
                .setButton0Res(R.string.app_error_dialog_btn, callback)
                .setCancelable(false)
                .build(ObsavanBaseDialog.DialogBuilder.randomTag())
        }
    }

    private fun onAccountDeletedFailure(error: Throwable) {
        // A blocked account also triggers the listener's cancel path, but still falls through to
        // logging and the error dialog.
        if (error is AuthCooldownHelper.AccountBlockedException) {
            listener?.onCancelClicked()
        }
        loggingProvider.logError(error)
        listener?.setButtonsEnabled(false, false)
        view.setDeleteButtonState(phoneMatches)
        showDeleteError(error)
    }

    private fun onAccountDeletedSuccess(result: Boolean) {
        if (result) {
            pushProvider.resetDispatch()
            listener?.setButtonsEnabled(false, true)
            showResultDialog(true)
        } else {
            // A false result leaves the delete button off, as the click left it, and the button
            // state isn't restored.
            showResultDialog(false)
        }
    }

    private fun deleteProfilePhoto() {
        val photoFile = File(this.context.filesDir, "profile.jpg")
        if (photoFile.exists()) {
            photoFile.delete()
        }
    }

    private fun clearCacheDir() {
        val cacheDir = this.context.cacheDir
        FileUtils.deleteContents(cacheDir)
    }

    private fun clearLocalData() {
        with(authProvider) {
            clearUserData()
            clearAuthState()
            clearAuthData()
        }
        analyticsProvider.sendPendingEvents()
        clientProvider.clearClients()
        applicationProvider.clearDeviceId()
        // The per-client payment and bonus entries are cleared before clearAllClientPayments.
        // orderId is reset, so a repeat call skips this block.
        if (orderId != -1) {
            paymentProvider.clearClientPayment(orderId)
            paymentProvider.clearClientBonus(orderId)
            orderId = -1
        }
        paymentProvider.clearAllClientPayments()
        paymentProvider.clearCaches()
        paymentProvider.getPaymentOptions()?.setUseCash()
        promotionProvider.resetFlagC0()
        clearCacheDir()
        deleteProfilePhoto()
        // Runs only after every store above has been cleared.
        ObsavanApplication.getInstance().initLibraries()
        // Notify the listener once the local state has been reset.
        Handler(Looper.getMainLooper()).postDelayed({
            this.listener?.onDeleteConfirmed()
        }, 750)
    }

    private fun deleteAccount() {
        // Captured before the request because clearLocalData calls clearClients before it uses
        // this id, so the current client can't be looked up again there.
        this.orderId = this.clientProvider.getCurrentClient()?.id ?: -1
        // createLoadSource runs only after loadPhoneStatus succeeds. An error from either goes to
        // onAccountDeletedFailure, and the Boolean from the second decides which dialog the
        // success path shows.
        val disposable = (authProvider.loadPhoneStatus() as Single<Any>)
            .flatMap { savedAddressesProvider.createLoadSource() as Single<Boolean> }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(::onAccountDeletedSuccess, ::onAccountDeletedFailure)
        disposables.add(disposable)
    }

    override fun getPresenter(): AnalyticsManager = analyticsProvider

    override fun showFormContent() {
        view.setPhoneHint(buildPhoneHint())
        // Throws if formattedPhone is null.
        val phone = authProvider.formattedPhone!!
        val rawPhone = authProvider.normalizedPhone
        view.showConfirmDialog(
            phone,
            rawPhone,
            validatePhone(authProvider.normalizedPhone),
            createPhoneTextHandler(),
            createDeleteClickHandler(),
        )
        view.setDeleteButtonState(false)
        // This is a second click handler instance, separate from the one passed to
        // showConfirmDialog. Both read the same phoneMatches field, so they behave the same.
        view.setButtonClickHandler(createDeleteClickHandler())
        listener?.onShowKeyboard(view.editView)
    }

    override fun setListener(listener: AccountDeleteView.AccountDeleteViewListener) {
        this.listener = listener
    }

    override fun onStop() {
        disposables.dispose()
    }

    override fun onEvent(event: Any) {
        // This is the path that binds the view. Any event that isn't an AccountDeleteScreen throws
        // ClassCastException here.
        bindView(event as AccountDeleteScreen)
    }

    override fun onStart() {
    }

    override fun setupTopBar(topBar: TopBarView, callback: Callback?) {
        view.setTopBar(topBar, callback)
    }

    fun bindView(view: AccountDeleteScreen) {
        this.view = view
    }
}
