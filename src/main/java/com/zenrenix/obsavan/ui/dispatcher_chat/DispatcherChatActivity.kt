/*
 * Runs the dispatcher chat screen: it inflates the layout, injects a presenter and a chat view,
 * puts the view into the content container and configures the presenter with ids read from the
 * launching intent's extras. Because the activity registers itself with setListener, the presenter
 * can call back into it for vibration, the progress overlay, the keyboard mode, errors and
 * dialogs. Every back action, whether it comes from the system dispatcher or the two base
 * callbacks, goes through handleBackPress, which either reopens the chat or leaves the screen. The
 * companion's start writes the extras that onCreate later reads back. Configuration changes
 * reapply night mode and recreate the activity.
 */
package com.zenrenix.obsavan.ui.dispatcher_chat

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatDelegate
import androidx.constraintlayout.widget.ConstraintLayout
import app.di.DispatcherChatModule
import app.di3.DispatcherChatComponent
import app.ui.base2.BaseBackPressActivity
import app.ui.base2.Callback
import com.zenrenix.obsavan.R
import clientinfo.ClientInfoManager
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider
import com.zenrenix.obsavan.provider.application_provider.models.DarkMode
import com.zenrenix.obsavan.utils.SystemUtils
import com.zenrenix.obsavan.view.activities.MainActivity
import com.zenrenix.obsavan.view.activities.base.LocationActivity
import com.zenrenix.obsavan.view.dialogs.PhoneCallBackWaitDialog
import com.zenrenix.obsavan.view.view.main_menu.ChatTopBarView
import dialog.ObsavanBaseDialog
import javax.inject.Inject
import map.markers.PinIconFactory
import obsavan.analytics.Screens
import theme.DarkModeHelper

class DispatcherChatActivity :
    BaseBackPressActivity(),
    Callback,
    DispatcherChatView.DispatcherChatListener {

    private var topBarView: ChatTopBarView? = null

    private var container: ViewGroup? = null

    private var whiteFlap: View? = null

    private var progressBar: ProgressBar? = null

    private var icon: ImageView? = null

    private var title: TextView? = null

    private var secondTitle: TextView? = null

    private var screenRoot: ConstraintLayout? = null

    /**
     * Starts as true and is overwritten in onCreate from the "from_menu" extra. When it is false,
     * leaving the chat starts MainActivity first.
     */
    private var fromMenu = true

    /**
     * Both injected fields are set only by injectDependencies in onCreate, so reading them any
     * earlier throws for an uninitialised lateinit.
     */
    @Inject
    lateinit var presenter: DispatcherChatView

    @Inject
    lateinit var view: dispatcher.chat.DispatcherChatView

    override fun onBack() {
        handleBackPress()
    }


    override fun call() {
        handleBackPress()
    }

    override fun getClientId(): Long? {
        // Yields null when there is no current client, and the client id is converted to Long.
        return ClientInfoManager.getInstance().getCurrentClient()?.id?.toLong()
    }

    override fun hasPermission(): Boolean {
        return hasLocationPermission()
    }

    override fun onLocationSelected(listener: LocationActivity.LocationConsumer) {
        requestSingleLocation(listener, true)
    }

    override fun onPhoneClick() {
        // Pan mode shifts the window above the keyboard instead of resizing it, and onHide
        // switches back to resize mode.
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
    }

    override fun onTryAgain() {
        // On API 31 (S) and above the vibrator comes from VibratorManager, while older versions
        // use the VIBRATOR_SERVICE lookup. Either way a single 25 ms pulse at default amplitude
        // follows.
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        } else {
            getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
        vibrator!!.vibrate(
            VibrationEffect.createOneShot(25L, VibrationEffect.DEFAULT_AMPLITUDE),
        )
    }

    override fun setSendEnabled(enabled: Boolean) {
        topBarView?.setActionImageVisible(enabled)
    }

    override fun setProgressVisible(visible: Boolean) {
        // The white flap and the spinner are shown and hidden together, and GONE also removes them
        // from layout.
        whiteFlap?.visibility = if (visible) View.VISIBLE else View.GONE
        progressBar?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun showPhoneCallWait(type: PhoneCallBackWaitDialog.Type?, listener: PhoneCallBackWaitDialog.Listener?) {
        super.showPhoneCallBackWaitDialog(type, listener)
    }

    override fun onHide() {
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }

    override fun handleError(e: Throwable?): Boolean {
        return onError(e)
    }

    override fun onDialogResult(
        positiveCallback: ObsavanBaseDialog.ButtonCallback?,
        neutral: ObsavanBaseDialog.ButtonCallback?,
    ) {
        showRepeatSendErrorDialog(positiveCallback, neutral)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        val mode = ApplicationProvider.getInstance().darkMode
        if (mode == DarkMode.SYSTEM) {
            // Masking uiMode keeps only the night bits. In SYSTEM mode the app follows both
            // directions. DARK reacts only to night, storing true in cachedValue, and WHITE reacts
            // only to day, storing false. Any other combination leaves the app mode untouched.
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
        // After the theme decision, the system bars are restyled and cached pin icons are dropped.
        // recreate then re-inflates the screen with the new resources.
        applySystemBarsAppearance()
        PinIconFactory.clearCache()
        super.onConfigurationChanged(newConfig)
        recreate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dispatcher)
        // Views are bound before injection, and the presenter setup below hands it the title,
        // second title and icon views found here.
        bindViews()
        injectDependencies()
        container?.let { setViewById(it.id, view as View) }
        fromMenu = isFromMenu(intent.extras)
        // If the layout has no top bar, the whole presenter setup, including onStart, is skipped.
        topBarView?.let {
            presenter.run {
                setListener(this@DispatcherChatActivity)
                onEvent(this@DispatcherChatActivity.view)
                // The extract helpers return null only when there are no extras. An absent key
                // reads as 0.
                setDispatcherId(extractMessageId(intent.extras))
                setClientId(extractClientId(intent.extras))
                setToolbarTitle(title)
                setToolbarSecondTitle(secondTitle)
                setToolbarIcon(icon)
                resetChat()
                onStart()
            }
            presenter.setupTopBar(it, this)
        }
        registerBackCallback()
        applySystemBarsAppearance()
        // The callback picks the chat view padding: normal_margin when SystemUtils reports MIUI
        // auto-start, otherwise small_margin. If resources are null the padding is 0.
        applyPaddings(this, container, topBarView) {
            if (SystemUtils.hasMiuiAutoStart()) {
                presenter.setDispatcherViewPadding(resources?.getDimension(R.dimen.normal_margin)?.toInt() ?: 0)
            } else {
                presenter.setDispatcherViewPadding(resources?.getDimension(R.dimen.small_margin)?.toInt() ?: 0)
            }
        }
    }

    private fun registerBackCallback() {
        // Enabled from the start and tied to this activity's lifecycle, so every system back press
        // is routed to handleBackPress.
        onBackPressedDispatcher.addCallback(this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    handleBackPress()
                }
            },
        )
    }

    override fun onDestroy() {
        // The presenter is stopped and cleared before the activity itself is torn down.
        presenter.onStop()
        presenter.clear()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the current screen is reported again each time the user
        // returns.
        openChatScreen()
    }

    private fun openChatScreen() {
        presenter.getPresenter().setCurrentScreen(this, Screens.DISPATCHER_CHAT, DispatcherChatActivity::class.java, Bundle())
    }

    private fun bindViews() {
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
        screenRoot = findViewById<ConstraintLayout>(R.id.screen_root)
        whiteFlap = findViewById(R.id.white_flap)
        progressBar = findViewById(R.id.load_progress)
        icon = findViewById(R.id.dispatcher_chat_icon)
        title = findViewById(R.id.dispatcher_chat_title)
        secondTitle = findViewById(R.id.dispatcher_chat_title_2)
    }

    private fun handleBackPress() {
        // With the chat open, back leaves the screen, going to MainActivity when the screen was
        // not opened from the menu. Otherwise back opens the chat instead of finishing.
        if (presenter.isChatOpened()) {
            if (fromMenu) {
                finish()
            } else {
                MainActivity.start(this)
                finish()
            }
        } else {
            presenter.openChat()
        }
    }

    fun injectDependencies() {
        DispatcherChatComponent.builder().setModule(DispatcherChatModule(this)).build().inject(this)
    }

    fun isFromMenu(bundle: Bundle?): Boolean {
        // getBoolean defaults to false for a missing key, so true results only when there are no
        // extras at all. start always puts this key.
        return bundle?.getBoolean("from_menu") ?: true
    }

    fun extractClientId(bundle: Bundle?): Long? {
        // A present bundle without the key gives 0, not null. start omits non-positive ids, so
        // they arrive as 0.
        return bundle?.getLong("client_id")
    }

    fun extractMessageId(bundle: Bundle?): Long? {
        return bundle?.getLong("message_id")
    }

    companion object DispatcherChatStarter {
        @JvmStatic
        fun start(context: Context?, messageId: Long?, clientId: Long?, fromMenu: Boolean) {
            // A null context makes start do nothing.
            context?.run {
                val intent = Intent(this, DispatcherChatActivity::class.java)
                fun putMessageId(id: Long?) {
                    // Null, zero and negative ids are not written, so for example messageId 0
                    // leaves "message_id" absent.
                    if (id != null && id > 0) {
                        intent.putExtra("message_id", id)
                    }
                }

                fun putClientId(id: Long?) {
                    if (id != null && id > 0) {
                        intent.putExtra("client_id", id)
                    }
                }

                putMessageId(messageId)
                putClientId(clientId)
                intent.putExtra("from_menu", fromMenu)

                startActivity(intent)
            }
        }
    }
}
