/*
 * Shows the user-info screen: an injected view is placed in the content container, and a presenter
 * drives it and reports back through the listener methods here. A top menu, made of a dimmed
 * background and an item layout, is shown and hidden with animations, and topMenuVisible records
 * its state. In onCreate the views are bound first, then dependencies are injected, then the menu
 * is built from the presenter's user data, so that order must be kept. Back press and call() both
 * go through navigate(). A configuration change matches night mode to the stored dark-mode setting
 * and then recreates the activity.
 */
package com.zenrenix.obsavan.ui.user_info

import obsavan.analytics.Screens
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatDelegate
import androidx.constraintlayout.widget.ConstraintLayout
import app.ui.base2.BackPressActivity
import app.ui.base2.Callback
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider
import com.zenrenix.obsavan.provider.application_provider.models.DarkMode
import com.zenrenix.obsavan.utils.BitmapUtils
import com.zenrenix.obsavan.utils.ScreenUtils
import com.zenrenix.obsavan.utils.animation_utils.ScreenSwitchAnimations
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations
import com.zenrenix.obsavan.view.view.main_menu.TopBarView
import app.di3.UserInfoComponent
import app.di.UserInfoModule
import javax.inject.Inject
import map.markers.PinIconFactory
import theme.DarkModeHelper
import app.userinfo.UserInfoView2

class UserInfoActivity : BackPressActivity(), Callback, UserInfoView.UserInfoListener {

    /**
     * Filled by injectDependencies(); setupTopMenu() reads presenter.getUserData(), so injection
     * must run before it.
     */
    @Inject
    lateinit var presenter: UserInfoView

    /**
     * Cast to View in onCreate and placed into the content container.
     */
    @Inject
    lateinit var view: UserInfoView2
    private lateinit var screenRootView: ConstraintLayout
    private lateinit var topBarView: TopBarView
    private lateinit var container: ViewGroup
    private lateinit var topMenuBackground: View
    private lateinit var topMenuLayout: LinearLayout
    private lateinit var menuUserExitTextView: TextView
    private lateinit var menuUserDeleteTextView: TextView
    private lateinit var waitProgressBar: ProgressBar

    /**
     * Set to true only in the end callback of the show animation and to false in the end callback
     * of the hide animation, so while the menu is still appearing, navigate() treats it as hidden
     * and finishes the activity.
     */
    private var topMenuVisible = false

    /**
     * The background animates without an end callback, so only the item layout's animation decides
     * when the menu counts as visible.
     */
    override fun onSelectPhoto()  {
        ScreenSwitchAnimations.setVisibilityAnimated(topMenuBackground, true, null)
        ScreenSwitchAnimations.setVisibilityAnimated(topMenuLayout, true) {
            topMenuVisible = true
        }
    }

    override fun onItemSelected(resourceId: Int) {
        showViewMessageRes(screenRootView, resourceId, false)
    }

    /**
     * Dismisses the base class's payment dialog before finishing, so the dialog does not outlive
     * the activity.
     */
    override fun onClose() {
        super.dismissPaymentDialog()
        finish()
    }

    override fun call() {
        navigate()
    }

    /**
     * Shows or hides the background and the progress bar at once, without animation, and leaves
     * topMenuVisible unchanged.
     */
    override fun onSwitchChanged(isOn: Boolean) {
        this.topMenuBackground?.visibility = if (isOn) View.VISIBLE else View.GONE
        this.waitProgressBar.visibility = if (isOn) View.VISIBLE else View.GONE
    }

    /**
     * The given action runs after the hide animation ends and before the flag is cleared, so a
     * menu item's presenter call starts only once the menu is hidden.
     */
    override fun onHideTomMenu(action: (() -> Any?)?) {
        ScreenSwitchAnimations.setVisibilityAnimated(topMenuBackground, false, null)
        ScreenSwitchAnimations.setVisibilityAnimated(topMenuLayout, false) {
            action?.invoke()
            this.topMenuVisible = false
        }
    }

    fun onHideKeyboard() {
        hideKeyboard(screenRootView)
    }

    override fun onDestroy() {
        // The presenter is stopped before the base class tears the activity down.
        presenter.onStop()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Re-registers this screen as current on every resume, not only on first creation.
        navigateToScreen()
    }

    // Back press closes the top menu first when it is shown
    private fun registerBackCallback() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { navigate() }
        })
    }

    private fun navigate() {
        if (topMenuVisible) {
            onHideTomMenu(null)
        } else {
            finish()
        }
    }

    // Places the top menu below the status bar, keeping its side margins as padding
    fun createPaddingAdjuster(): (Boolean, Context?) -> Unit {
        // The Boolean argument is ignored. With a 72 px status bar and an 8 px smallest_margin,
        // the top padding is 64. A null context gives an offset of 0, and the status bar height is
        // then measured from the activity. Side padding falls back to 0 when the layout params are
        // not margin params.
        return { _, context ->
            val topPaddingOffset = context?.resources?.getDimension(R.dimen.smallest_margin) ?: 0f
            val topPadding = (ScreenUtils.getStatusBarHeight(context ?: this) - topPaddingOffset).toInt()
            topMenuLayout.setPadding(
                    (topMenuLayout.layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0,
                    topPadding,
                    (topMenuLayout.layoutParams as? ViewGroup.MarginLayoutParams)?.rightMargin ?: 0,
                    topMenuLayout.paddingBottom)
        }
    }

    /**
     * No payment callback is supplied for this screen.
     */
    override fun createPaymentCallback(): Nothing? = null

    override fun onConfigurationChanged(newConfig: Configuration) {
        // SYSTEM follows the new night flag either way. DARK and WHITE react only when the system
        // switches to the mode they already want, and they update cachedValue first.
        if (ApplicationProvider.getInstance().darkMode == DarkMode.SYSTEM) {
            // An undefined night mode matches neither branch, so no mode is set.
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_NO -> DarkModeHelper.setNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                Configuration.UI_MODE_NIGHT_YES -> DarkModeHelper.setNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        } else if (ApplicationProvider.getInstance().darkMode == DarkMode.DARK) {
            if ((newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                ApplicationProvider.getInstance().cachedValue = true
                DarkModeHelper.setNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        } else if (ApplicationProvider.getInstance().darkMode == DarkMode.WHITE) {
            if ((newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
                ApplicationProvider.getInstance().cachedValue = false
                DarkModeHelper.setNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
        }
        applySystemBarsAppearance()


        // Cached pin icons are dropped before recreate() rebuilds the activity and runs onCreate
        // again.
        PinIconFactory.clearCache()
        super.onConfigurationChanged(newConfig)
        recreate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_info)

        bindViews()
        injectDependencies()
        setupTopMenu()

        // The injected view fills the content container, whose id identifies where it goes.
        setViewById(container.id, view as View)
        // The listener is set before any other presenter call, so callbacks raised from onEvent or
        // onStart reach this activity.
        presenter.setListener(this)
        presenter.onEvent(view)
        presenter.initTopBar(topBarView, this)
        presenter.onStart()
        presenter.showProgress()

        registerBackCallback()

        applySystemBarsAppearance()

        // The adjuster returned by createPaddingAdjuster() sets the top menu's padding as part of
        // this padding pass.
        applyPaddings(this, container, topBarView, createPaddingAdjuster())
    }

    private fun bindViews() {
        screenRootView = findViewById(R.id.screen_root)
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
        topMenuBackground = findViewById(R.id.top_menu_background)
        topMenuLayout = findViewById(R.id.top_menu_layout)
        menuUserExitTextView = findViewById(R.id.top_menu_layout_account_exit)
        menuUserDeleteTextView = findViewById(R.id.top_menu_layout_account_delete)
        waitProgressBar = findViewById(R.id.wait_progress)
    }

    fun injectDependencies() {
        // The module receives this activity, from which the injected presenter and view are built.
        UserInfoComponent.builder().setModule(UserInfoModule(this)).build().inject(this)
    }

    /**
     * Both menu parts start hidden. The delete item gets its text and icon, and stays visible,
     * only when the user has a password set.
     */
    fun setupTopMenu() {
        topMenuBackground.visibility = View.GONE
        topMenuLayout.visibility = View.GONE

        menuUserExitTextView.text = getText(R.string.top_menu_layout_account_exit_text)

        if (presenter.getUserData().isPasswordSet()) {
            menuUserDeleteTextView.text = getText(R.string.top_menu_layout_account_delete_text)
        }

        topMenuBackground.setOnClickListener { onHideTomMenu(null) }

        val iconExit = BitmapUtils.getTintedDrawable(this, R.drawable.ic_remove_user_data, R.color.auth_view_toolbar_action_color)
        menuUserExitTextView.setCompoundDrawablesWithIntrinsicBounds(iconExit, null, null, null)

        if (presenter.getUserData().isPasswordSet()) {
            val iconDelete = BitmapUtils.getTintedDrawable(this, R.drawable.ic_profile_delete, R.color.favorite_heart_color)
            menuUserDeleteTextView.setCompoundDrawablesWithIntrinsicBounds(iconDelete, null, null, null)
        }

        val exitTextViewWidth = ViewAnimations.measureWidth(menuUserExitTextView)
        val deleteTextViewWidth = ViewAnimations.measureWidth(menuUserDeleteTextView)
        // Both items are then set to the wider measured width; for example, widths of 180 and 240
        // give both items 240, so their backgrounds line up.
        val maxWidth = exitTextViewWidth.coerceAtLeast(deleteTextViewWidth)

        ViewAnimations.setWidth(menuUserExitTextView, maxWidth)
        ViewAnimations.setWidth(menuUserDeleteTextView, maxWidth)

        menuUserExitTextView.setOnClickListener {
            onHideTomMenu { presenter.updateUserInfo() }
        }

        menuUserDeleteTextView.setOnClickListener {
            // The password check is repeated at click time, so the delete action runs only while a
            // password is set.
            if (presenter.getUserData().isPasswordSet()) {
                onHideTomMenu { presenter.hideDetails() }
            }
        }

        menuUserDeleteTextView.visibility = if (presenter.getUserData().isPasswordSet()) View.VISIBLE else View.GONE
    }

    private fun navigateToScreen() {
        // An empty Bundle is passed with the screen id and class.
        presenter.getPresenter().setCurrentScreen(this, Screens.USER_INFO, UserInfoActivity::class.java, Bundle())
    }

    companion object {
        @JvmStatic
        fun launch(context: Context?) {
            // A null context makes the launch a silent no-op.
            if (context == null) return
            val intent = Intent(context, UserInfoActivity::class.java)
            context?.startActivity(intent)
        }
    }

    override fun startIntent(intent: Intent?) {
        // A null intent is ignored instead of being started.
        if (intent != null)
            this.startActivity(intent)
    }
}
