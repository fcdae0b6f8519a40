/*
 * Hosts the account deletion screen. onCreate inflates the layout, binds its views, fills the
 * injected presenter and view, and places that view in the content container. It then wires the
 * presenter to this activity and to the top bar, starts it and shows the form. The presenter
 * reports back through the listener callbacks, which toggle the progress bar and the overlay, show
 * or hide the keyboard, or close the screen. Each resume registers the current analytics screen
 * again, and a configuration change applies the night mode chosen in the app settings and then
 * recreates the activity.
 */
package com.zenrenix.obsavan.ui.account_delete

import app.accountdelete.AccountDeleteView
import obsavan.analytics.Screens
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatDelegate
import app.ui.base2.BackPressActivity
import app.ui.base2.Callback
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider
import com.zenrenix.obsavan.provider.application_provider.models.DarkMode
import com.zenrenix.obsavan.view.view.main_menu.TopBarView
import app.di3.AccountDeleteComponent
import javax.inject.Inject
import map.markers.PinIconFactory
import app.di.AccountDeleteModule
import theme.DarkModeHelper

class AccountDeleteActivity : BackPressActivity(), Callback, com.zenrenix.obsavan.ui.account_delete.AccountDeleteView.AccountDeleteViewListener {

    @Inject
    lateinit var presenter: AccountDeletePresenter

    @Inject
    lateinit var view: AccountDeleteView

    /**
     * These are set by bindViews, which must run after setContentView so the ids resolve in the
     * inflated layout.
     */
    private lateinit var topBarView: TopBarView
    private lateinit var container: ViewGroup
    private lateinit var whiteFlap: View
    private lateinit var loadInProgress: ProgressBar

    private fun bindViews() {
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
        whiteFlap = findViewById(R.id.white_flap)
        loadInProgress = findViewById(R.id.load_progress)
    }

    fun injectDependencies() {
        AccountDeleteComponent.builder().setModule(AccountDeleteModule(this)).build().injectMembers(this)
    }

    private fun navigate() {
        // The screen is registered with an empty Bundle, so no extra arguments go with it.
        presenter.getPresenter().setCurrentScreen(this, Screens.ACCOUNT_DELETE, AccountDeleteActivity::class.java, Bundle())
    }

    /**
     * Returning null means no payment action is attached to this screen.
     */
    override fun createPaymentCallback(): Runnable? = null

    override fun onCancelClicked() {
        // Any open payment dialog is dismissed before the activity closes.
        super.dismissPaymentDialog()
        finish()
    }

    override fun onDeleteConfirmed() {
        onForgotPasswordClicked()
    }

    override fun setButtonsEnabled(isDeleteButtonEnabled: Boolean, isCancelButtonEnabled: Boolean) {
        // The first flag drives the progress bar and the second drives the white flap, so (true,
        // false) shows the progress bar and hides the flap.
        loadInProgress.visibility = if (isDeleteButtonEnabled) View.VISIBLE else View.GONE
        whiteFlap.visibility = if (isCancelButtonEnabled) View.VISIBLE else View.GONE
    }

    override fun call() {
        finish()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        if (ApplicationProvider.getInstance().darkMode == DarkMode.SYSTEM) {
            // Under SYSTEM the device night bit is followed directly, and any other uiMode value
            // leaves the mode unchanged.
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_NO ->
                    DarkModeHelper.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

                Configuration.UI_MODE_NIGHT_YES ->
                    DarkModeHelper.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        } else if (ApplicationProvider.getInstance().darkMode == DarkMode.DARK) {
            // Under DARK the activity reacts only when the device switches night on, and it caches
            // true before applying night mode.
            if ((newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                ApplicationProvider.getInstance().setCachedValue(true)
                DarkModeHelper.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        } else if (ApplicationProvider.getInstance().darkMode == DarkMode.WHITE) {
            if ((newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
                ApplicationProvider.getInstance().setCachedValue(false)
                DarkModeHelper.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
        }
        // Bars and pin icons are refreshed before recreate, because recreate runs onCreate again
        // under the new mode.
        applySystemBarsAppearance()
        PinIconFactory.clearCache()
        super.onConfigurationChanged(newConfig)
        recreate()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_delete)

        bindViews()
        injectDependencies()

        // The injected view is placed into the content container by that container's id.
        setViewById(container.id, view as View)

        // The listener is set before onEvent and onStart so that callbacks raised during setup
        // reach this activity.
        presenter.setListener(this)

        presenter.onEvent(view)
        presenter.setupTopBar(topBarView, this)

        presenter.onStart()

        presenter.showFormContent()
        applySystemBarsAppearance()
        applyPaddings(this, container, topBarView)
    }

    override fun onDestroy() {
        // Pairs with presenter.onStart in onCreate.
        presenter.onStop()
        super.onDestroy()
    }

    override fun onHideKeyboard(editView: View) {
        hideKeyboard(editView)
    }

    public override fun onResume() {
        super.onResume()
        navigate()
    }

    override fun onShowKeyboard(editView: View) {
        // The keyboard opens 500 ms later on the main thread, not right away.
        Handler(Looper.getMainLooper()).postDelayed({ showKeyboard(editView) }, 500)
    }

    override fun onStop() {
        // The keyboard is hidden each time the screen stops.
        onHideKeyboard(view.getEditView())
        super.onStop()
    }

    companion object Launcher {
        fun start(context: Context?) {
            // A null context starts nothing.
            context?.startActivity(Intent(context, AccountDeleteActivity::class.java))
        }
    }
}
