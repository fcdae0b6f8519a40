/*
 * Steps a PIN screen through a series of display modes and, on reset, unregisters push and wipes
 * locally stored account data. The view arrives through onEvent and must be set before resetCode,
 * requestCode or any callback runs, because view is lateinit; navigator is set by attachListener
 * and receives every outcome. resetCode picks the starting mode and wires the info, input and
 * reset callbacks, which call advanceDisplayMode to move forward, while requestCode moves
 * backward. Reset unregisters push on the io scheduler, then clears auth, client, payment and app
 * data on the main thread; onStop clears the tracked subscription.
 */
package pin2

import app.analytics.AnalyticsManager
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import clientinfo.ClientInfoManager
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.ObsavanApplication
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider
import com.zenrenix.obsavan.provider.payment_provider.models.PaymentOptions
import com.zenrenix.obsavan.utils.BiometricUtils
import config.AuthManager
import java.io.File
import javax.inject.Inject
import logging.ErrorLogger
import app.payment.PaymentManager
import pin.PinInfoView
import pin.PinInputView
import pin.PinResetView
import app.push2.PushMessageHandler
import obsavan.analytics.Screens
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

class PinPresenter(
    val context: Context,
) : PinCodePresenter {
    /**
     * Holds the push-unregister subscription so onStop can dispose it if the screen stops before
     * it finishes.
     */
    private val disposables = CompositeDisposable()

    @Inject
    lateinit var applicationProvider: ApplicationProvider

    @Inject
    lateinit var authProvider: AuthManager

    @Inject
    lateinit var pushProvider: PushMessageHandler

    @Inject
    lateinit var loggingProvider: ErrorLogger

    @Inject
    lateinit var paymentProvider: PaymentManager

    @Inject
    lateinit var clientProvider: ClientInfoManager

    @Inject
    lateinit var analyticsProvider: AnalyticsManager

    /**
     * Assigned only by onEvent; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var view: PinCodeView
    var navigator: PinCodeListener? = null
        private set


    init {
        // Runs in the constructor, so the @Inject fields are filled before any other method here
        // can read them.
        injectDependencies()
    }

    private fun deleteProfilePhoto() {
        File(context.filesDir, "profile.jpg").run {
            if (exists()) delete()
        }
    }

    // Without a stored phone there is nothing to unregister, so it counts as success.
    private fun unregisterPushIfNeeded(): Single<Boolean> {
        return if (!authProvider.storedPhone.isNullOrEmpty()) {
            pushProvider.loadToken(authProvider.storedPhone, true)
        } else {
            Single.just(true)
        }
    }

    private fun unregisterPush() {
        // Reports the busy state to the navigator; only the success path later passes false.
        navigator?.onPinValidityChanged(true)
        val single = unregisterPushIfNeeded()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess {
                // Runs on any successful emission before the subscribe handler, whether the value
                // is true or false.
                pushProvider.resetFlags()
            }
            .subscribe({ result ->
                onUnregisterPushSuccess(result)
            }, { error ->
                onUnregisterPushFailure(error)
            })
        disposables.add(single)
    }

    private fun onUnregisterPushSuccess(result: Boolean?) {
        // A false or null result counts as failure and leaves all stored data in place.
        if (result == true) {
            authProvider.clearUserData()
            authProvider.clearAuthState()
            authProvider.clearAuthData()
            analyticsProvider.sendPendingEvents()
            clientProvider.clearClients()
            applicationProvider.clearDeviceId()
            paymentProvider.clearAllClientPayments()
            paymentProvider.clearCaches()
            paymentProvider.paymentOptions?.setUseCash()
            applicationProvider.clearUserSettings()
            applicationProvider.clearAuth()
            applicationProvider.clearTokens()
            deleteProfilePhoto()
            navigator?.onPinValidityChanged(false)
            navigator?.onCodeAccepted()
        } else {
            // Uses the same string resource as the error path, so a false result and an exception
            // look the same to the navigator.
            navigator?.onPinLengthChanged(R.string.dialog_about_unable_to_cancel_order_title)
        }
    }

    private fun onUnregisterPushFailure(error: Throwable) {
        loggingProvider.logError(error)
        navigator?.onPinLengthChanged(R.string.dialog_about_unable_to_cancel_order_title)
    }

    override fun requestCode() {
        // Back navigation works as follows: INTRO and CODE_RESET leave the screen, and CODE_INPUT
        // returns to INTRO. FINGER_INFO returns to CODE_INPUT only when serverUrl is empty. NONE
        // matches no branch and does nothing.
        when {
            view.displayMode == DisplayMode.INTRO -> {
                navigator?.onCodeCancelled()
            }

            view.displayMode == DisplayMode.CODE_INPUT -> {
                view.displayMode = DisplayMode.INTRO
                view.hideKeyboard()
            }

            view.displayMode == DisplayMode.FINGER_INFO -> {
                if (!applicationProvider.serverUrl.isNullOrEmpty()) {
                    navigator?.onCodeCancelled()
                } else {
                    view.displayMode = DisplayMode.CODE_INPUT
                    view.hideKeyboard()
                }
            }

            view.displayMode == DisplayMode.CODE_RESET -> {
                navigator?.onCodeCancelled()
            }
        }
    }

    override fun attachListener(listener: PinCodeListener) {
        this.navigator = listener
    }

    override fun onStart() {
        return
    }

    override fun resetCode() {
        // The mode is set first because the title branch below reads it.
        view.displayMode = getInitialDisplayMode()
        with(view) {
            setupPinInfoView(createPinInfoCallback())
            setupCodeInputView(createCodeInputCallback())
            setupCodeResetView(createCodeResetCallback())
        }
        view.hideKeyboard()
        if (view.displayMode == DisplayMode.CODE_RESET) {
            view.setTitle(context.getString(R.string.code_reset_top_bar_title))
            view.setButtonsEnabled(true)
        } else {
            view.setTitle("")
            view.setButtonsEnabled(false)
        }
    }

    override fun onBackPressed() {
        analyticsProvider.setCurrentScreen(context, Screens.PIN, PinPresenter::class.java, Bundle())
    }

    override fun onStop() {
        disposables.clear()
    }

    override fun onEvent(event: Any) {
        // This is an unchecked cast, so an event that is not a PinCodeView throws
        // ClassCastException.
        this.view = event as PinCodeView
    }

    private fun advanceDisplayMode() {
        // The forward order is NONE, INTRO, CODE_INPUT, then FINGER_INFO if a fingerprint is
        // available; otherwise the flow ends with onCodeCancelled. CODE_RESET has no branch and
        // does nothing.
        when {
            view.displayMode == DisplayMode.NONE -> {
                view.displayMode = DisplayMode.INTRO
                view.hideKeyboard()
            }

            view.displayMode == DisplayMode.INTRO -> {
                view.displayMode = DisplayMode.CODE_INPUT
                view.hideKeyboard()
            }

            view.displayMode == DisplayMode.CODE_INPUT -> {
                if (BiometricUtils.isFingerprintAvailable()) {
                    view.displayMode = DisplayMode.FINGER_INFO
                    view.hideKeyboard()
                    // The !! throws if called on a thread without a Looper.
                    val looper = Looper.myLooper()!!
                    // onCodeRejected fires 250 ms after FINGER_INFO is shown. This post is not
                    // tracked by disposables, so onStop does not cancel it.
                    Handler(looper).postDelayed({ navigator?.onCodeRejected() }, 250)
                } else {
                    navigator?.onCodeCancelled()
                }
            }

            view.displayMode == DisplayMode.FINGER_INFO -> {
                navigator?.onCodeCancelled()
            }
        }
    }

    @Suppress("MemberVisibilityCanBePrivate")
    fun injectDependencies() {
        ObsavanApplication.getInstance().injector.component.injectPinPresenter(this)
    }

    // Creation

    private fun createCodeInputCallback() = object : PinInputView.PinInputListener {
        override fun onFingerprintClicked() = Unit
        override fun onRemindClicked() = Unit

        override fun onPinConfirmed(code: String) {
            // No comparison is made here: whatever code is confirmed becomes the stored PIN.
            advanceDisplayMode()
            applicationProvider.setPin(code)
            applicationProvider.isNotificationsEnabled = true
        }

        // The entered code is compared case-insensitively with the stored PIN hash.
        override fun onPinEntered(code: String) {
            // Example: an entered "AbC1" and a stored "abc1" both become "abc1", so they match and
            // the mode advances.
            val result = code.lowercase()
            val serverPin = applicationProvider.serverUrl.lowercase()
            if (result == serverPin) {
                view.setProgressVisible(true)
                advanceDisplayMode()
            } else {
                // On a mismatch only the progress indicator is hidden; the mode stays the same and
                // nothing is reported to the navigator.
                view.setProgressVisible(false)
            }
        }
    }

    private fun createPinInfoCallback() = object : PinInfoView.PinInfoListener {
        override fun onNegativeClicked() {
            navigator?.onCodeCancelled()
        }

        override fun onPositiveClicked() {
            // The mode is read before advanceDisplayMode changes it, so the flag is set only when
            // confirming from FINGER_INFO, which then ends the flow.
            if (view.displayMode == DisplayMode.FINGER_INFO) {
                applicationProvider.isNotificationsEnabled = true
            }
            advanceDisplayMode()
        }
    }

    /**
     * Every reset request calls unregisterPush, so a repeated tap adds a second subscription.
     */
    private fun createCodeResetCallback() = PinResetView.PinResetListener { unregisterPush() }

    /**
     * Example: in test mode with an empty serverUrl the screen starts at INTRO, and with a
     * non-empty one at CODE_RESET. Outside test mode it starts at NONE, which resetCode shows with
     * an empty title and disabled buttons.
     */
    private fun getInitialDisplayMode() = when {
        applicationProvider.isTestMode -> {
            when {
                applicationProvider.serverUrl.isNullOrEmpty() -> DisplayMode.INTRO
                else -> DisplayMode.CODE_RESET
            }
        }

        else -> DisplayMode.NONE
    }
}
