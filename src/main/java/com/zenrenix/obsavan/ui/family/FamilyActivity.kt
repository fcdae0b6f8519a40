/*
 * Shows the family cards screen: it inflates the layout, injects a presenter and a view, installs
 * the view in the container, registers itself as the listener and starts the presenter. Choosing
 * or adding a card either opens an external authorization URI or launches AddCardActivity, and
 * results with request code 421 make the presenter reload the cards or show the empty state.
 * Closing goes through finishIfIdle, which finishes only when the presenter has no cards and then
 * fires the completion listener stored by the companion's start. Configuration changes reapply
 * night mode and recreate the screen.
 */
package com.zenrenix.obsavan.ui.family

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatDelegate
import app.di.FamilyModule
import app.di3.FamilyComponent
import app.ui.base2.BackPressActivity
import app.ui.base2.Callback
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider
import com.zenrenix.obsavan.provider.application_provider.models.DarkMode
import com.zenrenix.obsavan.provider.payment_provider.models.CardForGate
import com.zenrenix.obsavan.provider.payment_provider.models.CommonCard
import com.zenrenix.obsavan.ui.add_card.AddCardActivity
import com.zenrenix.obsavan.utils.UrlOpener
import com.zenrenix.obsavan.view.activities.base.BaseActivity
import com.zenrenix.obsavan.view.view.main_menu.TopBarView
import javax.inject.Inject
import map.markers.PinIconFactory
import obsavan.analytics.Screens
import theme.DarkModeHelper

class FamilyActivity :
    BackPressActivity(),
    Callback,
    FamilyView.FamilyListener {

    lateinit var topBarView: TopBarView

    lateinit var container: ViewGroup

    @Inject
    lateinit var presenter: FamilyView

    @Inject
    lateinit var view: FamilyView2

    override fun createPaymentCallback(): Nothing? {
        // Returns null, so this screen supplies no payment callback.
        return null
    }

    override fun onBack() {
        // Unlike call and the system back press, this path dismisses the payment dialog and
        // finishes whether or not cards exist.
        super.dismissPaymentDialog()
        finish()
    }

    override fun call() {
        finishIfIdle()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        val mode = ApplicationProvider.getInstance().darkMode
        if (mode == DarkMode.SYSTEM) {
            // Only the night bits of uiMode count. SYSTEM follows both directions, DARK applies
            // only a switch to night, and WHITE applies only a switch to day. recreate then
            // rebuilds the screen.
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_NO -> {
                    DarkModeHelper.setAppDarkMode(AppCompatDelegate.MODE_NIGHT_NO)
                }
                Configuration.UI_MODE_NIGHT_YES -> {
                    DarkModeHelper.setAppDarkMode(AppCompatDelegate.MODE_NIGHT_YES)
                }
            }
        } else if (mode == DarkMode.DARK) {
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_YES -> {
                    ApplicationProvider.getInstance().cachedValue = true
                    DarkModeHelper.setAppDarkMode(AppCompatDelegate.MODE_NIGHT_YES)
                }
            }
        } else if (mode == DarkMode.WHITE) {
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_NO -> {
                    ApplicationProvider.getInstance().cachedValue = false
                    DarkModeHelper.setAppDarkMode(AppCompatDelegate.MODE_NIGHT_NO)
                }
            }
        }
        applySystemBarsAppearance()
        PinIconFactory.clearCache()
        super.onConfigurationChanged(newConfig)
        recreate()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 421 is handled here. RESULT_OK reloads the cards, and any other
        // result, including cancel, shows the empty state.
        if (requestCode == 421) {
            if (resultCode == Activity.RESULT_OK) {
                presenter.updateCards()
            } else {
                presenter.showEmpty()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_family)
        bindViews()
        injectDependencies()
        // The top bar is set up and the view is installed before the presenter receives the view
        // and listener. Only then are onAddCard and onStart called.
        view.setupTopBar(topBarView, this)
        setViewById(container.id, view as View)
        presenter.run {
            onEvent(this@FamilyActivity.view)
            setListener(this@FamilyActivity)
            onAddCard()
            onStart()
        }
        registerBackCallback()
        applySystemBarsAppearance()
        applyPaddings(this, container, topBarView)
    }

    override fun onDestroy() {
        presenter.onStop()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        openScreen()
        // The reload flag is consumed here: after updating the cards it is reset, so the next
        // resume does not reload again.
        if (presenter.getPaymentState().isReloadRequired()) {
            presenter.updateCards()
            presenter.getPaymentState().setReloadRequired(false)
        }
    }

    private fun registerBackCallback() {
        onBackPressedDispatcher.addCallback(this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    finishIfIdle()
                }
            },
        )
    }

    private fun finishIfIdle() {
        // While the presenter has cards, back does nothing. Otherwise the stored listener fires
        // once and is cleared before finishing, so a later screen cannot fire it again.
        if (!presenter.hasCards()) {
            pendingCallback?.onComplete()
            pendingCallback = null
            finish()
        }
    }

    private fun bindViews() {
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
    }

    override fun onCardSelected(cardItem: CommonCard?) {
        // The argument must be a CardForGate or null, since any other CommonCard fails this cast.
        val item = cardItem as CardForGate?
        if (item?.needToOpenSBOL() == true) {
            // With needToOpenSBOL set, a non-empty path is opened as an intent URI with the
            // presenter's card provider, and an empty or null path falls back to AddCardActivity.
            // A null card or a false flag goes straight to AddCardActivity, with a null path when
            // the card is null.
            val authorizationPath = item.getAuthorizationPath()
            if (!authorizationPath.isNullOrEmpty()) {
                UrlOpener.openResolvableIntentUri(this, authorizationPath, presenter.getCardProvider())
            } else {
                AddCardActivity.launch(this, item.getAuthorizationPath())
            }
        } else {
            AddCardActivity.launch(this, item?.getAuthorizationPath())
        }
    }

    override fun onCardAdded(authorizationPath: String?) {
        // An empty path is treated like null and launches AddCardActivity without a path.
        if (!authorizationPath.isNullOrEmpty()) {
            AddCardActivity.launch(this, authorizationPath)
        } else {
            AddCardActivity.launch(this)
        }
    }

    private fun openScreen() {
        presenter.getPresenter().setCurrentScreen(this, Screens.FAMILY, FamilyActivity::class.java, Bundle())
    }

    fun injectDependencies() {
        FamilyComponent.builder().familyModule(FamilyModule(this)).build().inject(this)
    }

    companion object FamilyStarter {

        /**
         * Held in the companion, so it is shared by every instance and survives until finishIfIdle
         * clears it.
         */
        private var pendingCallback: BaseActivity.OnCompleteListener2? = null

        @JvmStatic
        fun start(context: Context?, callback: BaseActivity.OnCompleteListener2?) {
            // The callback is stored even when the context is null, and in that case no activity
            // is started.
            pendingCallback = callback
            if (context != null) {
                val request = Intent(context, FamilyActivity::class.java)
                context.startActivity(request)
            }
        }
    }
}
