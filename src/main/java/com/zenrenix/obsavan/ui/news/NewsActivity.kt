/*
 * Hosts the news screen. The static start method packs launch options into Intent extras, and
 * onCreate reads them back through the getters to set up a NewsView presenter and a
 * NewsContentView. This class never assigns presenter or view, so onCreate depends on
 * setupDependencies injecting them before first use. Back press and call() leave through
 * closeAndNavigate, which picks the next activity from static flags recorded at launch. onDismiss
 * always returns to MainActivity. Configuration changes reapply the night mode chosen in
 * ApplicationProvider and then recreate the activity.
 */
package com.zenrenix.obsavan.ui.news

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatDelegate
import com.bumptech.glide.Glide
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider
import com.zenrenix.obsavan.provider.application_provider.models.DarkMode
import com.zenrenix.obsavan.view.activities.BundlesStatusActivity
import com.zenrenix.obsavan.view.activities.FinishOrderActivity
import com.zenrenix.obsavan.view.activities.MainActivity
import com.zenrenix.obsavan.view.activities.SelectCrewActivity
import com.zenrenix.obsavan.view.view.main_menu.TopBarView
import app.di.NewsModule
import app.di3.NewsComponent
import map.markers.PinIconFactory
import newsfilter.NewsFilter
import app.ui.base2.BackPressActivity
import app.ui.base2.Callback
import jaldato.JaldaToRepository
import theme.DarkModeHelper

class NewsActivity : BackPressActivity(), Callback, NewsListPresenter.NewsListener {

    companion object {

        private var isFromSelectCrew = false
        private var isFromBundlesStatus = false

        /**
         * Экран новостей
         * @param context контекст вызова
         * @param needToLoadNews нужно ли подгружать новости
         * @param mode режим показа: 1 — скидки, иначе — по умолчанию
         * @param selectedTab выбранная вкладка
         * @param autoRun флаг автозапуска
         */
        @JvmStatic
        fun start(
            context: Context?, needToLoadNews: Boolean,
            mode: Int, selectedTab: Int, autoRun: Boolean
        ) {
            val intent = Intent(context, NewsActivity::class.java)
            intent.putExtra("need_to_load_news", needToLoadNews)
            intent.putExtra("mode", mode)
            intent.putExtra("selected", selectedTab)
            intent.putExtra("auto_run", autoRun)
            context?.startActivity(intent)
            // These flags are set after startActivity and live in the companion, so every
            // NewsActivity instance shares them and they describe the most recent caller of start.
            // The caller is matched by its simple class name. A null context or any other caller
            // leaves both flags false. navigateNext reads them when the screen closes.
            isFromSelectCrew = context?.javaClass?.simpleName == "SelectCrewActivity"
            isFromBundlesStatus = context?.javaClass?.simpleName == "BundlesStatusActivity"
        }
    }

    lateinit var presenter: NewsView
    lateinit var topBarView: TopBarView
    lateinit var view: NewsContentView
    lateinit var container: ViewGroup

    /**
     * Order matters here. The views are found before injection. The filter reaches the presenter
     * before the top bar is built from presenter.title. The content view is placed into the
     * container before presenter.onEvent receives it. The last setupTopBar argument is true for
     * every mode except DISCOUNTS.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_actions_news)
        initViews()

        setupDependencies()

        val filter = mode
        presenter.setFilter(filter)
        view.setupTopBar(topBarView, this, presenter.title, filter != NewsFilter.DISCOUNTS)

        val containerId: Int = container.id
        setViewById(containerId, view as View)
        presenter.onEvent(view)

        presenter.setSelectedTab(selectedTab)
        // The empty state follows need_to_load_news and the loading state follows auto_run. Both
        // flags are false when the extra is missing.
        presenter.setEmptyVisible(isNeedToLoadNews)
        presenter.setTabsListener(this)

        presenter.setLoadingVisible(isAutoRun)
        registerBackCallback()

        applySystemBarsAppearance()

        applyPaddings(this, container, topBarView)
    }

    private fun registerBackCallback() {
        // The callback is registered with this activity as lifecycle owner and is always enabled.
        // Every back press therefore goes through closeAndNavigate instead of the default finish.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                closeAndNavigate()
            }
        })
    }

    /**
     * Shared by back press and call(). It asks the presenter to load news, opens the screen chosen
     * by navigateNext, then finishes so this screen leaves the back stack.
     */
    private fun closeAndNavigate() {
        presenter.loadNews()

        navigateNext()
        finish()
    }

    private fun initViews() {
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
    }

    override fun refreshTopBar() {
        view.setupTopBar(topBarView, this, presenter.title, mode != NewsFilter.DISCOUNTS)
    }

    /**
     * Unlike closeAndNavigate, this ignores the launch flags and always opens MainActivity.
     */
    override fun onDismiss() {
        MainActivity.start(this)
        finish()
    }

    /**
     * This also runs when recreate() in onConfigurationChanged tears the activity down. Each theme
     * change therefore stops the presenter and clears Glide's memory cache as well.
     */
    override fun onDestroy() {
        presenter.loadNews()

        presenter.onStop()
        Glide.get(this).clearMemory()
        super.onDestroy()
    }

    override fun call() {
        closeAndNavigate()
    }

    override fun createPaymentCallback(): Nothing? {
        return null
    }

    /**
     * With DarkMode.SYSTEM, the app's night mode follows the new configuration's night flag, and
     * an undefined flag changes nothing. With DARK or WHITE, only a configuration that matches the
     * chosen mode updates cachedValue and reapplies it. For example, WHITE combined with a night
     * configuration leaves both untouched. Every branch then goes on to the system-bar update, the
     * pin icon cache clear, the super call and recreate().
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        // обработка изменения темной темы
        if (ApplicationProvider.getInstance().darkMode == DarkMode.SYSTEM) {
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_YES -> DarkModeHelper.setNightMode(
                    AppCompatDelegate.MODE_NIGHT_YES
                )

                Configuration.UI_MODE_NIGHT_NO -> DarkModeHelper.setNightMode(
                    AppCompatDelegate.MODE_NIGHT_NO
                )

                Configuration.UI_MODE_NIGHT_UNDEFINED -> {}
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

        PinIconFactory.clearCache()

        super.onConfigurationChanged(newConfig)
        recreate()
    }

    /**
     * onResume also runs right after onCreate. So setLoadingVisible(isAutoRun) from onCreate is
     * followed by hideLoading on the first resume, and clearNews runs last.
     */
    override fun onResume() {
        super.onResume()
        presenter.hideLoading()
        presenter.refreshNews()
        presenter.onStart()

        presenter.clearNews()
    }

    /**
     * When the Intent has extras but no selected key, getInt returns 0. The value -1 comes only
     * when there are no extras at all. start always puts the key, so a launch through start yields
     * the tab that was passed.
     */
    private val selectedTab: Int
    get() {
        val extras = intent?.extras
        return extras?.getInt("selected") ?: -1
    }

    /**
     * A mode of 1 gives DISCOUNTS. Any other value gives DEFAULT, including -1, 0 when the key is
     * missing, and an Intent with no extras.
     */
    val mode: NewsFilter
    get() {
        var mode = NewsFilter.DEFAULT

        val extras = intent?.extras
        if (extras != null) {
            mode = when (extras.getInt("mode")) {
                -1 -> NewsFilter.DEFAULT
                1 -> NewsFilter.DISCOUNTS
                else -> NewsFilter.DEFAULT
            }
        }
        return mode
    }

    /**
     * This flag and isNeedToLoadNews both fall back to false when the extras or the key are
     * missing.
     */
    val isAutoRun: Boolean
    get() {
        val extras = intent?.extras
        return extras?.getBoolean("auto_run") ?: false
    }

    val isNeedToLoadNews: Boolean
    get() {
        val extras = intent?.extras
        return extras?.getBoolean("need_to_load_news") ?: false
    }

    /**
     * Builds the news component with a module bound to this activity and injects its members.
     * onCreate calls this before presenter or view is used.
     */
    fun setupDependencies() {
        NewsComponent.builder().setModule(NewsModule(this)).build().injectMembers(this)
    }

    /**
     * Branches are checked in order. A launch from SelectCrewActivity with an order opens
     * FinishOrderActivity if the order is completed, otherwise SelectCrewActivity. A launch from
     * BundlesStatusActivity with at least one bundle order returns there. Everything else opens
     * MainActivity, including a launch from SelectCrewActivity when there is no order.
     */
    fun navigateNext() {
        when {
            isFromSelectCrew && presenter.orderFacade.hasOrder() -> {
                if (presenter.orderFacade.isOrderCompleted()) {
                    FinishOrderActivity.start(this)
                } else {
                    SelectCrewActivity.start(this, null)
                }
            }

            isFromBundlesStatus && JaldaToRepository.getInstance().bundleOrdersCount > 0 -> BundlesStatusActivity.start(this)
            else -> MainActivity.start(this)
        }
    }
}
