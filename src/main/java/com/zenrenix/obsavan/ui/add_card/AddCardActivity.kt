/*
 * Hosts the add-card screen: it injects an AddCardView and its presenter, puts the view into a
 * secure window, and returns RESULT_OK to the caller once the presenter reports a stored card. The
 * presenter drives the flow and calls back through Listener to ask for in-app authorization or to
 * report the stored card. onResume also checks the card flag, so a card stored while the screen
 * was in the background still closes it. Configuration changes sync the night mode with the saved
 * DarkMode setting and then recreate the activity.
 */
package com.zenrenix.obsavan.ui.add_card

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AppCompatDelegate
import app.addcard.AddCardView
import app.dialogs4.CardAuthDialog
import app.di.AddCardModule
import app.di3.AddCardComponent
import theme.DarkModeHelper
import app.ui.base2.BackPressActivity
import app.ui.base2.Callback
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider
import com.zenrenix.obsavan.provider.application_provider.models.DarkMode
import com.zenrenix.obsavan.view.view.main_menu.TopBarView
import javax.inject.Inject
import map.markers.PinIconFactory

class AddCardActivity : BackPressActivity(), Callback, AddCardContract.Listener {

    companion object {

        /**
         * Passed to startActivityForResult by launch; the calling activity sees this code in
         * onActivityResult.
         */
        private const val REQUEST_CODE = 421
        private const val AUTH_PATH_PARAM = "auth_path"

        @JvmStatic
        fun launch(activity: Activity, authPath: String? = null) {
            val intent = Intent(activity, AddCardActivity::class.java)
            // A null authPath is stored as a null extra, so getAuthPath then returns null.
            intent.putExtra(AUTH_PATH_PARAM, authPath)
            activity.startActivityForResult(intent, REQUEST_CODE)
        }
    }

    @Inject
    lateinit var presenter: AddCardPresenter

    @Inject
    lateinit var view: AddCardView

    lateinit var topBarView: TopBarView
    lateinit var container: ViewGroup

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // FLAG_SECURE is set before any content is shown, so the screen cannot be captured in
        // screenshots and appears blank in the recent-apps list.
        setSecureWindow()

        setContentView(R.layout.activity_tariffs)

        // Views are bound and members injected before the next line, which needs both container
        // and view.
        bindViews()
        injectDependencies()

        setViewById(container.id, view as View)

        // The auth path is handed over before the view is bound and before onStart and onContinue
        // run.
        presenter.setAuthorizationPath(getAuthPath())
        presenter.bindView(view)
        presenter.setListener(this)
        presenter.initTopBar(topBarView, this)
        presenter.onStart()
        presenter.onContinue()

        applySystemBarsAppearance()
        applyPaddings(this, container, topBarView)
    }

    fun getAuthPath(): String? {
        return intent.extras?.getString(AUTH_PATH_PARAM)
    }

    /**
     * The Nothing? type allows only null as a result.
     */
    override fun createPaymentCallback(): Nothing? {
        return null
    }

    fun injectDependencies() {
        // Fills the lateinit presenter and view; if they were read before this call, an
        // UninitializedPropertyAccessException would be thrown.
        AddCardComponent.builder().setModule(AddCardModule(this)).build().injectMembers(this)
    }

    override fun onRequireAppAuthorization() {
        val dialog = CardAuthDialog()
        // The dialog cannot be dismissed with back or an outside touch, so it ends only through
        // the listener supplied by the presenter.
        dialog.isCancelable = false
        dialog.setListener(presenter.createCardAuthListener())
        dialog.show(supportFragmentManager, "CARD_AUTH_DIALOG_TAG")
    }

    override fun onCardStored() {
        val intent = Intent()
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    fun setSecureWindow() {
        window?.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
    }

    private fun bindViews() {
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
    }

    override fun onFinish() {
        handleBackPress()
    }

    override fun call() {
        handleBackPress()
    }

    /**
     * Both the top-bar finish and the back callback end here. A stored card closes the screen with
     * RESULT_OK. Failing that, a pending web authorization stops the presenter and closes the
     * screen without a result. If neither holds, the back press is consumed and the screen stays
     * open.
     */
    private fun handleBackPress() {
        val isCardAdded = presenter.isCardFlag()
        if (isCardAdded) {
            onCardStored()
            return
        }
        val isAuthPending = presenter.needsWebAuthorization()
        if (isAuthPending) {
            presenter.onStop()
            finish()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {

        // SYSTEM follows the new night flag either way. DARK acts only when the system switches to
        // night and caches true. WHITE acts only when it switches to day and caches false. For
        // example, with DARK selected and the system turning to day, no mode is set, but the
        // activity is still recreated.
        if (ApplicationProvider.getInstance().darkMode == DarkMode.SYSTEM) {
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_NO -> DarkModeHelper.setMode(AppCompatDelegate.MODE_NIGHT_NO)
                Configuration.UI_MODE_NIGHT_YES -> DarkModeHelper.setMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        } else if (ApplicationProvider.getInstance().darkMode == DarkMode.DARK) {
            if (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES) {
                ApplicationProvider.getInstance().cachedValue = true
                DarkModeHelper.setMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        } else if (ApplicationProvider.getInstance().darkMode == DarkMode.WHITE &&
            newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_NO
        ) {
            ApplicationProvider.getInstance().cachedValue = false
            DarkModeHelper.setMode(AppCompatDelegate.MODE_NIGHT_NO)
        }

        applySystemBarsAppearance()

        // The pin icon cache is cleared before the recreate, so icons are rebuilt with the new
        // resources.
        PinIconFactory.clearCache()
        super.onConfigurationChanged(newConfig)
        recreate()
    }

    override fun onPause() {
        // The connectivity receiver is registered in onResume and unregistered here, so it is
        // active only while the screen is resumed.
        unregisterConnectivityReceiver()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        presenter.openScreen(this, AddCardActivity::class.java)
        registerConnectivityReceiver()
        // This catches a card that was stored while the screen was in the background and finishes
        // the screen with RESULT_OK.
        if (presenter.isCardFlag()) {
            onCardStored()
        }
    }

    override fun onDestroy() {
        // The presenter is detached before the activity's own teardown.
        presenter.onDetach()
        super.onDestroy()
    }
}
