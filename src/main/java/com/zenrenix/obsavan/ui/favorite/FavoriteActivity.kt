/*
 * Hosts the favorites screen, which the companion starters open either plainly or for a result
 * with request code 457. The "for_adding" extra makes onCreate start in SEARCH_MANUAL mode instead
 * of ADDRESSES_LIST. onCreate binds the container and injects the view and the presenter, then
 * attaches the view, sets the starting mode and registers this activity as the presenter's
 * listener. The system back button and call() both go through navigateBack, which steps back one
 * level of presenter state before it finishes. onConfigurationChanged reapplies night mode from
 * the stored DarkMode setting and then recreates the activity.
 */
package com.zenrenix.obsavan.ui.favorite

import app.ui.base2.BackPressActivity
import obsavan.analytics.Screens
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutManager
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider
import com.zenrenix.obsavan.provider.application_provider.models.DarkMode
import app.di3.FavoriteComponent
import dialog.DialogFragmentBase
import favorite.FavoriteMode
import favorite.FavoriteView
import javax.inject.Inject
import map.markers.PinIconFactory
import app.di.FavoriteModule
import io.reactivex.rxjava3.disposables.Disposable

class FavoriteActivity : BackPressActivity(), com.zenrenix.obsavan.ui.favorite.FavoriteView.FavoriteListener {

    companion object {
        @JvmStatic
        fun start(context: Context?) {
            // A null context is ignored silently and nothing is launched.
            if (context == null) return
            val intent = Intent(context, FavoriteActivity::class.java)
            context?.startActivity(intent)
        }

        @JvmStatic
        fun startForResult(context: Context) {
            val intent = Intent(context, FavoriteActivity::class.java)
            // Launches only from an AppCompatActivity; any other context starts nothing.
            // startForAdding uses the same code 457, so the caller cannot tell the two launches
            // apart by request code.
            if (context is AppCompatActivity) context.startActivityForResult(intent, 457)
        }

        @JvmStatic
        fun startForAdding(context: Context?) {
            val intent = Intent(context, FavoriteActivity::class.java)
            // Read back by isAddingFavorite.
            intent.putExtra("for_adding", true)
            if (context is AppCompatActivity) context.startActivityForResult(intent, 457)
        }
    }

    private var disposable: Disposable? = null

    lateinit var container: ViewGroup

    @Inject
    lateinit var view: FavoriteView

    @Inject
    lateinit var presenter: com.zenrenix.obsavan.ui.favorite.FavoriteView

    private fun handleBack(favoriteActivity: FavoriteActivity) {
        favoriteActivity.navigateBack()
    }

    private fun registerBackCallback() {
        // Registering with this activity as the lifecycle owner keeps the callback active only
        // while the activity is started. Because it is enabled from the start, the default back
        // behaviour is replaced.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                handleBack(this@FavoriteActivity)
            }
        })
    }

    fun isAddingFavorite(): Boolean {
        // A missing intent or missing extras yields false.
        return intent?.extras?.getBoolean("for_adding") ?: false
    }

    private fun navigateBack() {
        // The checks run in a fixed order: refresh while canAddShortcut holds, then open the
        // editor while isEmpty2 holds, and only then step back by mode. For example, back in
        // SEARCH_MANUAL returns to ADDRESSES_LIST with the empty state hidden, while back in
        // ADDRESSES_LIST finishes the activity.
        when {
            presenter.canAddShortcut() -> presenter.refreshList()
            presenter.isEmpty2 -> presenter.openFavoriteEditor()
            else -> {
                val mode = presenter.favorites
                if (mode == FavoriteMode.SEARCH_MANUAL || mode == FavoriteMode.EDIT_ADDRESS) {
                    presenter.setFavorites(FavoriteMode.ADDRESSES_LIST)
                    presenter.hideEmpty()
                } else if (mode == FavoriteMode.SEARCH_ON_MAP) {
                    presenter.showEmpty()
                    presenter.scrollToTop()
                } else {
                    // callingActivity is non-null only for a launch made for a result, so after
                    // start() the activity finishes without setting a result.
                    if (callingActivity != null) returnChangeResult()
                    finish()
                }
            }
        }
    }

    fun initDependencies() {
        FavoriteComponent.builder()
            .favoriteModule(FavoriteModule(this))
            .build()
            .inject(this)
    }

    private fun bindContainer() {
        container = findViewById(R.id.content_container)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorite_new)

        // The container must be bound before setViewById reads its id, and injection must run
        // before view or presenter is used.
        bindContainer()
        initDependencies()

        setViewById(container.id, view as View)

        // The presenter receives the view before any mode or visibility call is made.
        presenter.onEvent(view)

        if (isAddingFavorite()) {
            presenter.setFavorites(FavoriteMode.SEARCH_MANUAL)
        } else {
            presenter.setFavorites(FavoriteMode.ADDRESSES_LIST)
        }

        presenter.showProgress()
        presenter.hideEmpty()

        presenter.hideKeyboard()
        presenter.setListener(this)
        presenter.closeScreen()

        registerBackCallback()

        applySystemBarsAppearance()

        // Runs last because it needs the presenter's top bar after setup.
        applyPaddings(this, container, presenter.getTopBar())

    }

    override fun onBack() {
        super.dismissPaymentDialog()
        finish()
    }

    private fun bindPresenterNavigation() {
        presenter.getPresenter().setCurrentScreen(this, Screens.FAVORITES, FavoriteActivity::class.java, Bundle())
    }

    override fun call() {
        navigateBack()
    }

    override fun onResume() {
        super.onResume()
        // Screen registration repeats on every resume, not just the first one.
        bindPresenterNavigation()
        presenter.setSearchVisible(true)
    }

    override fun onPause() {
        presenter.setSearchVisible(false)
        super.onPause()
    }


    override fun onDestroy() {
        // The presenter stops before the superclass tears the activity down.
        presenter.onStop()
        disposable?.dispose()
        disposable = null

        super.onDestroy()
    }

    override fun onItemSelected(dialog: DialogFragmentBase, tag: String) {
        dialog.commitFragment(supportFragmentManager, tag)
        // Running the pending transactions right away attaches the dialog now instead of on a
        // later frame.
        supportFragmentManager.executePendingTransactions()
    }

    override fun onShowKeyboard(view: View) {
        // After 250 ms on the main looper, canAddShortcut is checked again, so the keyboard opens
        // only if that state still holds.
        Handler(Looper.getMainLooper()).postDelayed({ showKeyboardIfNeeded(view) }, 250)
    }

    override fun onHideKeyboard(view: View) {
        hideKeyboard(view)
    }

    override fun onSearchClick() {
        val shortcutService = getSystemService(ShortcutManager::class.java)
        // If the service is unavailable, no shortcuts are set up.
        if (shortcutService != null) presenter.setupShortcuts(shortcutService)
    }


    private fun showKeyboardIfNeeded(view: View) {
        if (presenter.canAddShortcut()) showKeyboard(view)
    }

    fun returnChangeResult() {
        val intent = Intent()
        // The caller of request 457 reads "change", which holds presenter.isEditMode.
        intent.putExtra("change", presenter.isEditMode)
        setResult(RESULT_OK, intent)

    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // In SYSTEM mode, night mode simply follows the new configuration. In DARK or WHITE mode,
        // the code reacts only when the system switches to the matching mode, and it caches that
        // value before applying it.
        if (ApplicationProvider.getInstance().darkMode == DarkMode.SYSTEM) {
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_YES -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                Configuration.UI_MODE_NIGHT_NO -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
        } else if (ApplicationProvider.getInstance().darkMode == DarkMode.DARK) {
            if ((newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                ApplicationProvider.getInstance().setCachedValue(true)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        } else if (ApplicationProvider.getInstance().darkMode == DarkMode.WHITE) {
            if ((newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
                ApplicationProvider.getInstance().setCachedValue(false)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
        }
        applySystemBarsAppearance()
        PinIconFactory.clearCache()
        super.onConfigurationChanged(newConfig)
        // Recreating reloads every resource for the new mode. The pin icon cache was cleared just
        // before so that markers are rebuilt too.
        recreate()
    }

    /**
     * This screen supplies no payment callback.
     */
    override fun createPaymentCallback(): Nothing? {
        return null
    }

    override fun createOrderIntent(flow: Long): Intent {
        val intent = super.createOrderIntent(flow)
        return intent
    }
}
