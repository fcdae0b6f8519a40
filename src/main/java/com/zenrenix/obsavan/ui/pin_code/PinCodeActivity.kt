/*
 * Hosts the PIN entry screen. The static launcher stores a completion listener and starts the
 * activity, and onCreate injects a presenter and a PinCodeView, places the view in the content
 * container and starts the presenter with this activity attached as PinCodeListener. The presenter
 * drives the screen through the listener methods: accepted or cancelled codes finish the activity,
 * validity changes toggle the flap and progress bar, and a rejected code checks biometric
 * availability to offer a settings dialog. The stored listener fires from onDestroy, and
 * configuration changes reapply night mode and recreate the activity.
 */
package com.zenrenix.obsavan.ui.pin_code

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatDelegate
import androidx.biometric.BiometricManager
import app.ui.base2.BackPressActivity
import app.ui.base2.Callback
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider
import com.zenrenix.obsavan.provider.application_provider.models.DarkMode
import com.zenrenix.obsavan.utils.SystemUtils
import com.zenrenix.obsavan.view.activities.base.BaseActivity
import com.zenrenix.obsavan.view.view.main_menu.TopBarView
import app.di3.PinCodeComponent
import dialog.ObsavanBaseDialog.DialogBuilder
import map.markers.PinIconFactory
import modules.PinCodeModule
import pin2.PinCodeListener
import pin2.PinCodePresenter
import pin2.PinCodeView

class PinCodeActivity : BackPressActivity(), Callback, PinCodeListener {
    /**
     * All six are lateinit: the presenter and view come from injectDependencies and the views from
     * bindViews, so onCreate must run both before touching them.
     */
    lateinit var presenter: PinCodePresenter
    lateinit var view: PinCodeView
    lateinit var topBarView: TopBarView
    lateinit var container: ViewGroup
    lateinit var flap: View
    lateinit var progress: ProgressBar

    fun injectDependencies() {
        PinCodeComponent.builder()
            .pinCodeModule(PinCodeModule(this))
            .build()
            .inject(this)
    }

    /**
     * This callback consumes back presses, so leaving depends on how the presenter answers
     * requestCode.
     */
    private fun registerBackHandler() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                onBackRequested()
            }
        })
    }

    private fun bindViews() {
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
        flap = findViewById(R.id.white_flap)
        progress = findViewById(R.id.load_progress)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // SYSTEM follows either mode, DARK reacts only to night and WHITE only to day, and each
        // caches its choice before the night mode is set.
        when {
            ApplicationProvider.getInstance().darkMode == DarkMode.SYSTEM -> {
                when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                    Configuration.UI_MODE_NIGHT_YES ->
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)

                    Configuration.UI_MODE_NIGHT_NO ->
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                }
            }

            ApplicationProvider.getInstance().darkMode == DarkMode.DARK -> {
                val isNight = (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
                if (isNight) {
                    ApplicationProvider.getInstance().setCachedValue(true)
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                }
            }
            ApplicationProvider.getInstance().darkMode == DarkMode.WHITE -> {
                val isNight = (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO
                if (isNight) {
                    ApplicationProvider.getInstance().setCachedValue(false)
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                }
            }
        }
        applySystemBarsAppearance()
        PinIconFactory.clearCache()
        super.onConfigurationChanged(newConfig)

        // The rebuilt activity runs onCreate again, which resets the code and restarts the
        // presenter.
        recreate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pin_code)
        bindViews()
        injectDependencies()
        // The top bar is wired before the view is attached and before the presenter starts.
        view.setupTopBar(topBarView, this)

        setViewById(container.id, view as View)

        // onEvent hands over the view before resetCode and onStart act on it, and this activity is
        // attached as listener only after onStart returns.
        presenter.run {
            onEvent(view)
            resetCode()
            onStart()
            attachListener(this@PinCodeActivity)
        }
        registerBackHandler()
        applySystemBarsAppearance()
        applyPaddings(this, container, topBarView)
    }

    override fun call() {
        onBackRequested()
    }

    override fun onDestroy() {
        // Runs on every destroy but a configuration change's, whose new screen still reports;
        // clearing the listener after onComplete keeps it from firing twice.
        presenter.onStop()
        if (!isChangingConfigurations) {
            callback?.onComplete()
            callback = null
        }
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Called on every resume, including the return from the settings screens opened below.
        presenter.onBackPressed()
    }

    override fun onCodeRejected() {
        val biometricManager: BiometricManager = BiometricManager.from(this)
        // Only the weak-biometric check is made; a device that can authenticate, or any other
        // result, gets no dialog.
        when (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)) {
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> {
                // No biometrics are enrolled, so the positive button opens settings where the user
                // can enroll.
                DialogBuilder(this)
                    .setTitleRes(R.string.fingerprint_enroll_error_title)
                    .setMessageRes(R.string.fingerprint_enroll_error_msg)
                    .setButton0Res(R.string.fingerprint_error_positive, { openBiometricSettings() })
                    .setButton3Res(R.string.app_cancel, null)
                    .setCancelable(true)
                    .build(DialogBuilder.randomTag())
            }

            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> {
                // Biometric hardware is unavailable: same buttons, but a different title and
                // message.
                DialogBuilder(this)
                    .setTitleRes(R.string.fingerprint_disabled_title)
                    .setMessageRes(R.string.fingerprint_disabled_msg)
                    .setButton0Res(R.string.fingerprint_error_positive, { openBiometricSettings() })
                    .setButton3Res(R.string.app_cancel, null)
                    .setCancelable(true)
                    .build(DialogBuilder.randomTag())
            }
        }
    }

    private fun openBiometricSettings() {
        // At API level R and above the enrollment path is tried; older versions go straight to
        // security settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            openBiometricEnrollment()
        } else {
            openSecuritySettings()
        }
    }

    private fun openSecuritySettings() {
        val intent = Intent(Settings.ACTION_SECURITY_SETTINGS)
        startActivityForResult(intent, 129)
    }

    private fun openBiometricEnrollment() {
        // The enrollment screen is requested only when SystemUtils.hasMiuiAutoStart() is true;
        // otherwise security settings open, as on older versions.
        val biometricSettings: Intent =
            if (SystemUtils.hasMiuiAutoStart()) Intent(Settings.ACTION_BIOMETRIC_ENROLL)
            else Intent(Settings.ACTION_SECURITY_SETTINGS)

        startActivityForResult(biometricSettings, 128)
    }

    override fun onCodeCancelled() {
        finish()
    }

    override fun onPinLengthChanged(length: Int) {
        showViewMessageRes(contentLayout, length, false)
    }

    override fun onPinValidityChanged(invalid: Boolean) {
        // True shows the flap and progress bar over the PIN view; false hides both.
        if (invalid) {
            flap.setVisibility(View.VISIBLE)
            progress.setVisibility(View.VISIBLE)
        } else {
            flap.setVisibility(View.GONE)
            progress.setVisibility(View.GONE)
        }
    }

    override fun onCodeAccepted() {
        finish()
    }

    /**
     * Back presses and call() both land here, and the activity finishes only through
     * onCodeAccepted or onCodeCancelled.
     */
    private fun onBackRequested() {
        presenter.requestCode()
    }

    /**
     * Always null for this screen.
     */
    override fun createPaymentCallback(): Nothing? = null

    companion object PinCodeLauncher {
        /**
         * Static, so one listener is shared across instances; each start replaces it, and
         * onDestroy clears it after reporting.
         */
        private var callback: BaseActivity.OnCompleteListener2? = null
        fun start(context: Context?, callback: BaseActivity.OnCompleteListener2?) {
            // A null context returns before the listener is stored, so the previous one stays in
            // place.
            if (context == null) return
            this.callback = callback
            val intent = Intent(context, PinCodeActivity::class.java)
            context?.startActivity(intent)
        }
    }
}
