/*
 * Hosts the achievements pager screen: it finds its views, injects the presenter and pager view
 * through AchievementComponent, places the pager into the content container and hands the
 * presenter the starting tab and the top bar. Launch extras carry the tab index and the simple
 * class name of the launching context. The back handler uses that name to decide whether to open
 * the main screen. The presenter drives the loading overlay and tab messages through the callback
 * methods. A configuration change reapplies the stored dark mode and then recreates the activity.
 */
package com.zenrenix.obsavan.ui.achievement

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import achievements.MainMenuView
import achievements.MainPagerView
import achievements.MenuCallback
import androidx.appcompat.app.AppCompatDelegate
import app.di.AchievementModule
import app.di3.AchievementComponent
import app.ui.base2.BackPressActivity
import app.ui.base2.Callback
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider
import com.zenrenix.obsavan.provider.application_provider.models.DarkMode
import com.zenrenix.obsavan.view.activities.MainActivity
import com.zenrenix.obsavan.view.view.main_menu.TopBarView
import javax.inject.Inject
import map.markers.PinIconFactory
import obsavan.analytics.Screens
import theme.DarkModeHelper

class AchievementActivity : BackPressActivity(), Callback, MenuCallback {
  /**
   * Receives the injected pager view in onCreate. Also passed to applyPaddings with the top bar.
   */
  var contentContainer: ViewGroup? = null
  /**
   * Shown together with progressBar while loading and hidden with it afterwards.
   */
  private var whiteFlap: View? = null
  private var progressBar: ProgressBar? = null
  /**
   * Simple class name of the launching context. It is read in onCreate and compared only when back
   * is pressed.
   */
  private var caller: String? = null
  @Inject
  lateinit var presenter: MainMenuView
  @Inject
  lateinit var view: MainPagerView
  private var topBar: TopBarView? = null

  private fun initViews() {
    topBar = findViewById(R.id.standard_top_bar)
    contentContainer = findViewById(R.id.content_container)
    contentLayout = findViewById(R.id.screen_root)
    whiteFlap = findViewById(R.id.white_flap)
    progressBar = findViewById(R.id.load_progress)
  }

  private fun openAchievementScreen() {
    // Runs from onResume, so the achievements screen is reported again each time the activity
    // returns to the foreground.
    presenter.getPresenter().setCurrentScreen(this, Screens.ACHIEVEMENTS, AchievementActivity::class.java, Bundle())
  }

  override fun onItemSelected(position: Int) {
    showViewMessageRes(contentLayout, position, false)
  }

  override fun call() {
    onBackPressedDispatcher.onBackPressed()
  }

  override fun onLoadingChanged(isLoading: Boolean) {
    whiteFlap?.setVisibility(if (isLoading) View.VISIBLE else View.GONE)
    progressBar?.setVisibility(if (isLoading) View.VISIBLE else View.GONE)
  }

  fun setupBackHandler() {
    // When opened from the initial screen, going back leads to the main screen
    addBackPressCallback {
      // The lambda reads caller when back is pressed, not when it is registered, so setting caller
      // later in onCreate still takes effect. For example, a launch from InitialActivity stores
      // "InitialActivity" and triggers MainActivity.start.
      if (caller == "InitialActivity") {
        MainActivity.start(this@AchievementActivity)
      }

      // Returns false in both branches, whether or not the main screen was started.
      false
    }
  }

  val callerFromIntent: String?
    get() {
      // Yields null when there are no extras or no "caller" key.
      if (intent != null && intent.extras != null) {
        return intent.extras!!.getString("caller")
      }
      return null
    }

  val indexFromIntent: Int
    get() {
      if (intent != null && intent.extras != null) {
        // Bundle.getInt returns 0 for a missing key, so a missing index and missing extras both
        // select tab 0.
        return intent.extras!!.getInt("index")
      }
      return 0
    }

  fun injectDependencies() {
    AchievementComponent.builder().setModule(AchievementModule(this)).build().injectMembers(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    val instance = ApplicationProvider.getInstance()

    val mode = instance.darkMode

    // SYSTEM follows the new night flag in both directions. DARK and WHITE act only when the
    // system flag matches them, and then also cache the matching boolean.
    if (mode === DarkMode.SYSTEM) {
      when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
        Configuration.UI_MODE_NIGHT_YES -> DarkModeHelper.setNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        Configuration.UI_MODE_NIGHT_NO -> DarkModeHelper.setNightMode(AppCompatDelegate.MODE_NIGHT_NO)
      }
    } else if (mode === DarkMode.DARK) {
      if (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES) {
        instance.setCachedValue(true)

        DarkModeHelper.setNightMode(AppCompatDelegate.MODE_NIGHT_YES)
      }
    } else if (mode === DarkMode.WHITE) {
      if (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_NO) {
        instance.setCachedValue(false)

        DarkModeHelper.setNightMode(AppCompatDelegate.MODE_NIGHT_NO)
      }
    }

    applySystemBarsAppearance()

    PinIconFactory.clearCache()

    super.onConfigurationChanged(newConfig)

    // Recreate runs last, after the night mode, system bars and pin icon cache have been updated,
    // so the new instance starts with them.
    recreate()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_pin_code)

    initViews()
    // Runs after initViews but before anything touches presenter or view, because both are
    // lateinit and are set only by injection.
    injectDependencies()

    contentContainer?.also { setViewById(it.id, view as View) }

    setupBackHandler()
    // All presenter setup is skipped when the layout has no standard_top_bar. In that case the
    // listener, the starting tab and onStart are never applied.
    topBar?.let {
      presenter.setTabListener(this)
      presenter.setCurrentTab(indexFromIntent)
      presenter.onEvent(view)
      presenter.onStart()
      presenter.setupTopBar(it, this)
    }
    caller = callerFromIntent

    applySystemBarsAppearance()
    applyPaddings(this, contentContainer, topBar)
  }

  override fun onDestroy() {
    // Pairs with presenter.onStart in onCreate; that onStart call depends on the top bar being
    // present.
    presenter.onStop()
    super.onDestroy()
  }

  override fun onResume() {
    super.onResume()
    openAchievementScreen()
  }

  companion object {
    @JvmStatic
    fun start(context: Context?, index: Int) {
      launch(context, index)
    }

    fun launch(context: Context?, index: Int) {
      // A null context returns without starting anything, so the safe calls below always see a
      // non-null context.
      if (context == null) return
      val intent = Intent(context, AchievementActivity::class.java)
      intent.putExtra("index", index)
      // The class name stored here is what setupBackHandler compares against "InitialActivity".
      intent.putExtra("caller", context?.javaClass?.simpleName)
      context?.startActivity(intent)
    }
  }
}
