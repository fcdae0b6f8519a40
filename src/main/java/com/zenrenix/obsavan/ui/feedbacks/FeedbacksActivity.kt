/*
 * Hosts the feedback screen. onCreate finds the top bar and container, injects the presenter and
 * view through a component built around this activity, and mounts that view into the container. It
 * then registers this activity as the presenter's listener before calling onSend and onStart. Each
 * onResume reports Screens.FEEDBACKS through the presenter, and onDestroy stops the presenter. On
 * a configuration change, the app's night mode is synced with the stored dark-mode setting, cached
 * pin icons are cleared and the activity is recreated.
 */
package com.zenrenix.obsavan.ui.feedbacks

import obsavan.analytics.Screens
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDelegate
import app.ui.base2.BackPressActivity
import app.ui.base2.Callback
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider
import com.zenrenix.obsavan.provider.application_provider.models.DarkMode
import com.zenrenix.obsavan.view.dialogs.PhoneCallBackWaitDialog
import com.zenrenix.obsavan.view.view.main_menu.TopBarView
import app.di3.FeedbacksComponent
import feedback.FeedbackView
import javax.inject.Inject
import map.markers.PinIconFactory
import app.di.FeedbacksModule

class FeedbacksActivity : BackPressActivity(), Callback, FeedbacksView.FeedbacksListener {

    companion object {

        @JvmStatic
        fun start(context: Context?) {
            // A null context is ignored, so no activity starts.
            context?.startActivity(Intent(context, FeedbacksActivity::class.java))
        }
    }

    lateinit var container: ViewGroup
    lateinit var topBarView: TopBarView

    @Inject
    lateinit var presenter: FeedbacksView

    @Inject
    lateinit var view: FeedbackView

    /**
     * Must run before setupTopBar and setViewById in onCreate, because both lateinit fields are
     * read there and would throw UninitializedPropertyAccessException if still unset.
     */
    private fun initViews() {
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
    }

    /**
     * Called on every resume, each time with a new empty Bundle, so no extra arguments go with the
     * screen report.
     */
    private fun openFeedbacks2() = presenter.getPresenter().setCurrentScreen(this, Screens.FEEDBACKS, this.javaClass, Bundle())

    override fun showPhoneWait(listener: PhoneCallBackWaitDialog.Listener) {
        showPhoneCallBackWaitDialog(PhoneCallBackWaitDialog.Type.DISPATCHER, listener)
    }

    /**
     * Closes the base class's payment dialog first, then finishes.
     */
    override fun onBack() {
        super.dismissPaymentDialog()
        finish()
    }

    override fun call() {
        finish()
    }

    override fun createPaymentCallback() = null

    /**
     * The view and presenter fields are lateinit and set only by inject here, so this must run
     * before either is used in onCreate.
     */
    fun injectDependencies() {
        FeedbacksComponent.builder()
            .feedbacksModule(FeedbacksModule(this))
            .build()
            .inject(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // With SYSTEM, the app follows the night bits of the new configuration; a value that is
        // neither YES nor NO matches no branch and changes nothing.
        if (ApplicationProvider.getInstance().darkMode == DarkMode.SYSTEM) {
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_YES ->
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                Configuration.UI_MODE_NIGHT_NO ->
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
        } else {
            // For an explicit DARK or WHITE setting, the value is cached and applied only when the
            // system mode agrees. For example, DARK while the system turns light leaves everything
            // as it was.
            if (ApplicationProvider.getInstance().darkMode == DarkMode.DARK) {
                // Тёмный режим включен в настройках и системе
                if ((newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                    ApplicationProvider.getInstance().setCachedValue(true)
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                }
            } else if (ApplicationProvider.getInstance().darkMode == DarkMode.WHITE) {
                // Светлый режим включен в настройках и в системе
                if ((newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
                    ApplicationProvider.getInstance().setCachedValue(false)
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                }
            }
        }
        // These steps run whichever branch was taken, so the system bars and the pin icons are
        // rebuilt for the theme before recreate.
        applySystemBarsAppearance()
        PinIconFactory.clearCache()
        super.onConfigurationChanged(newConfig)
        // Recreate runs onCreate again under the new configuration and the night mode set above.
        recreate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must contain standard_top_bar and content_container, which initViews looks up
        // by id.
        setContentView(R.layout.activity_tariffs)
        initViews()
        injectDependencies()
        view.setupTopBar(topBarView, this)
        // The injected view must be an Android View, or this cast throws ClassCastException.
        setViewById(container.id, view as View)
        // The listener is registered before onEvent, onSend and onStart, so callbacks such as
        // showPhoneWait can reach this activity.
        presenter.setListener(this)
        presenter.onEvent(view)
        presenter.setListener(this)
        presenter.onSend()
        presenter.onStart()
        applySystemBarsAppearance()

        applyPaddings(this, container, topBarView)
    }

    override fun onDestroy() {
        // Stops the presenter before base teardown, pairing with onStart in onCreate.
        presenter.onStop()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        openFeedbacks2()
    }
}
