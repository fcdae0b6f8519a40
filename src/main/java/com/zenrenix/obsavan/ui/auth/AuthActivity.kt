/*
 * Runs the auth screen on the activity_pin_code layout. onCreate injects the presenter and view
 * through AuthComponent, puts the view into the container, installs a back handler, wires the
 * presenter with this activity as its listener and reads backToUserInfo from the extras. Between
 * onStart and onStop the activity listens for SMS Retriever consent broadcasts. Each consent
 * intent is launched for a result, and the SMS text that comes back goes to presenter.setLogin.
 * The companion start keeps a callback in static state, and finishFlow, reached when back finds
 * the login invalid, opens MainActivity unless backToUserInfo is set, then fires and clears that
 * callback.
 */
package com.zenrenix.obsavan.ui.auth

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatDelegate
import app.auth.AuthView
import app.ui.base2.Callback
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider
import com.zenrenix.obsavan.provider.application_provider.models.DarkMode
import com.zenrenix.obsavan.view.activities.MainActivity
import com.zenrenix.obsavan.view.activities.base.BaseActivity
import com.zenrenix.obsavan.view.activities.base.ImagePickerBaseActivity2
import com.zenrenix.obsavan.view.view.main_menu.TopBarView
import app.di3.AuthComponent
import javax.inject.Inject
import map.markers.PinIconFactory
import app.di.AuthModule
import obsavan.analytics.Screens
import androidx.core.app.ActivityCompat
import app.sms.SmsReceiver

class AuthActivity : ImagePickerBaseActivity2(), Callback,
    com.zenrenix.obsavan.ui.auth.AuthView.AuthViewListener {
    private var topBarView: TopBarView? = null
    private var container: ViewGroup? = null
    private var whiteFlap: View? = null
    private var loadProgress: ProgressBar? = null
    /**
     * Taken from the "backToUserInfo" extra and false when the extras are absent. When true,
     * finishFlow skips MainActivity.start.
     */
    private var backToUserInfo: Boolean = false

    @Inject
    lateinit var presenter: com.zenrenix.obsavan.ui.auth.AuthView

    @Inject
    lateinit var view: AuthView

    override fun createPaymentCallback(): Nothing? = null

    // The SMS Retriever's consent broadcast: its consent screen hands the SMS text back (848).
    private val smsReceiver = SmsReceiver().apply {
        // A timeout is ignored, so no new consent request is made until the next onStart.
        smsBroadcastListener = object : SmsReceiver.SmsListener {
            override fun onConsentIntent(intent: Intent?) {
                // 848 must match the request code checked in onActivityResult. A null intent is
                // dropped.
                intent?.let { startActivityForResult(it, 848) }
            }

            override fun onTimeout() {}
        }
    }

    override fun onStart() {
        super.onStart()
        // Consent listening starts on each onStart with a null sender, so any sender's message can
        // be offered. The receiver only gets broadcasts from senders holding SEND_PERMISSION, and
        // on API 33 and up it is registered as exported so the broadcast can come from outside the
        // app.
        SmsRetriever.getClient(this).startSmsUserConsent(null)
        val filter = IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(smsReceiver, filter, SmsRetriever.SEND_PERMISSION, null, Context.RECEIVER_EXPORTED)
        } else {
            registerReceiver(smsReceiver, filter, SmsRetriever.SEND_PERMISSION, null)
        }
    }

    override fun onStop() {
        // Pairs with the registration in onStart. Unregistering a receiver that is not registered
        // throws IllegalArgumentException, so these two calls must stay balanced.
        unregisterReceiver(smsReceiver)
        super.onStop()
    }

    private fun bindBackHandler() {
        // The presenter is cleared first, then isLoginValid decides the result. When it is false
        // the flow ends through finishFlow, and that false is returned as the callback's result.
        addBackPressCallback {
            presenter.clear()

            val handled = presenter.isLoginValid
            if (!handled) finishFlow()
            handled
        }
    }

    private fun initViews() {
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
        contentLayout = findViewById(R.id.screen_root)
        whiteFlap = findViewById(R.id.white_flap)
        loadProgress = findViewById(R.id.load_progress)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pin_code)

        initViews()
        initDependencies()
        // With no container found, the view is never placed.
        container?.let { setViewById(it.id, view as View) }

        bindBackHandler()

        // The presenter is wired and started only when the top bar exists, yet onDestroy calls
        // onStop unconditionally.
        topBarView?.let {
            presenter.setListener(this)
            presenter.onEvent(view)
            presenter.onStart()
            presenter.setupTopBar(it, this)
        }

        val extra = intent.extras
        readArguments(extra)

        applySystemBarsAppearance()

        applyPaddings(this, container, topBarView)
    }

    override fun onDestroy() {
        presenter.onStop()
        super.onDestroy()
    }

    override fun onPause() {
        // Loading is hidden on every pause and shown again in onResume only while isPasswordValid
        // holds.
        presenter.hideLoading()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (presenter.isPasswordValid) presenter.showLoading()

        openNextScreen()
    }

    private fun openNextScreen() {
        presenter.presenter.setCurrentScreen(this, Screens.AUTH, AuthActivity::class.java, Bundle())
    }

    fun readArguments(extra: Bundle?) {
        if (extra != null) {
            backToUserInfo = extra.getBoolean("backToUserInfo")
        }
    }

    fun initDependencies() {
        AuthComponent.builder()
            .authModule(AuthModule(this)).build()
            .inject(this)

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Text of an SMS handed back by the SMS Retriever API
        if (resultCode != RESULT_OK) return
        // Only a successful result for request 848 with data gets through. A missing or empty SMS
        // text is then ignored, so setLogin never sees an empty string.
        if (requestCode != 848) return
        if (data == null) return

        val message = data.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE) ?: return
        if (message.isEmpty()) return
        presenter.setLogin(message)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        if (ApplicationProvider.getInstance().darkMode === DarkMode.SYSTEM) {
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_NO -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                Configuration.UI_MODE_NIGHT_YES -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        } else if (ApplicationProvider.getInstance().darkMode === DarkMode.DARK) {
            if ((newConfig.uiMode and
                        Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
            ) {
                ApplicationProvider.getInstance().setCachedValue(true)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        } else if (ApplicationProvider.getInstance().darkMode === DarkMode.WHITE) {
            if ((newConfig.uiMode and
                        Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO
            ) {
                ApplicationProvider.getInstance().setCachedValue(false)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
        }

        applySystemBarsAppearance()
        PinIconFactory.clearCache()

        super.onConfigurationChanged(newConfig)
        recreate()
    }

    override fun onRegisterClicked() {
        super.openChooser(true, null)
    }

    override fun onRememberChanged(isRemember: Boolean) {
        // The flap and the progress bar always share one visibility: both are shown when
        // remembered, otherwise both are gone.
        whiteFlap?.visibility = if (isRemember) View.VISIBLE else View.GONE
        loadProgress?.visibility = if (isRemember) View.VISIBLE else View.GONE
    }

    override fun onFilesSelected(files: List<Uri>?) {
        if (files == null) {
            presenter.setPassword(null)
        } else {
            // Only the first entry is used, as its uri text. An empty list throws
            // IndexOutOfBoundsException.
            presenter.setPassword(files[0].toString())
        }
    }

    override fun onItemSelected(index: Int) {
        showViewMessageRes(contentLayout, index, false)
    }

    override fun onForgotPasswordClicked() {
        super.onForgotPasswordClicked()
    }

    override fun onSkipClicked() {
        // The pending callback is dropped without being notified, unlike in finishFlow, so a skip
        // or close never reports completion.
        pendingCallback = null
        finish()
    }

    override fun isInputValid(): Boolean {
        return super.isMapVisible()
    }

    override fun onLoginClicked() {
        ActivityCompat.finishAffinity(this)
        Runtime.getRuntime().exit(0)
    }

    fun onCloseClicked() {
        pendingCallback = null
        finish()
    }

    override fun call() {
        onBackPressedDispatcher.onBackPressed()
    }

    override fun showErrorMessage(mode: Int) {
        showViewMessageRes(contentLayout, mode, false)
    }

    companion object {
        // Notified once the auth flow finishes; kept until then
        private var pendingCallback: BaseActivity.OnCompleteListener2? = null

        @JvmStatic
        @JvmOverloads
        fun start(
            context: Context?,
            startMode: Boolean = false,
            backToUserInfo: Boolean = false,
            callback: BaseActivity.OnCompleteListener2? = null
        ) {
            // The callback is stored before the null check, so even a call with a null context
            // replaces an earlier pending callback.
            pendingCallback = callback
            if (context == null) return

            val intent = Intent(context, AuthActivity::class.java).apply {
                putExtra("start_mode", startMode)
                putExtra("backToUserInfo", backToUserInfo)
            }
            // Both flags travel as extras, but readArguments here reads only "backToUserInfo".
            context?.startActivity(intent)
        }

        /** Started over MainActivity: finishing goes back to it instead of opening a new one. */
        @JvmStatic
        fun startWithBackToUserInfo(context: Context?, startMode: Boolean) = start(context, startMode, true)
    }

    /**
     * Example: when started through startWithBackToUserInfo, backToUserInfo is true, so no
     * MainActivity is opened, and the callback fires once. Clearing it means a second finishFlow
     * notifies nobody.
     */
    private fun finishFlow() {
        if (!backToUserInfo) MainActivity.start(this)
        pendingCallback?.onComplete()
        pendingCallback = null
    }
}
