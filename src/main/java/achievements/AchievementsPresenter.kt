/*
 * Runs a two-tab achievements pager: the available tab shows achievements that are not completed,
 * and the achieved tab pages through history achievements. onStart, a page selection or a
 * fragment's reload action calls loadCurrentTab, which picks the loader for the current tab. Each
 * loader fetches on the io scheduler, delivers on the main thread and passes tab-filtered lists to
 * the pager view through updateTabs. The mutable fields tab, lastAchievementId, isEmpty and
 * visibleCount link the loaders, success handlers and page listener. onEvent must supply the pager
 * view before setupTopBar, or setup does nothing, and onStop cancels pending loads.
 */
package achievements

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import app.analytics.AnalyticsManager
import app.ui.base2.Callback
import achievements2.AchievementListFragment
import clientinfo.ClientInfoManager
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.ObsavanApplication
import com.zenrenix.obsavan.provider.client_info_provider.models.Achievement
import com.zenrenix.obsavan.view.view.main_menu.TopBarView
import javax.inject.Inject
import logging.ErrorLogger
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

class AchievementsPresenter(private val context: Context) : MainMenuView {

    companion object {
        /**
         * Sent with lastAchievementId as the page cursor for each history request.
         */
        private const val ACHIEVEMENT_HISTORY_PAGE_SIZE = 20
        private const val TAB_AVAILABLE_ACHIEVEMENTS = 0
        private const val TAB_ACHIEVED_ACHIEVEMENTS = 1
    }

    private var tabListener: MenuCallback? = null
    private var pagerView: MainPagerView? = null
    private val disposables = CompositeDisposable()

    @Inject
    lateinit var clientInfoProvider: ClientInfoManager

    @Inject
    lateinit var analyticsProvider: AnalyticsManager

    @Inject
    lateinit var loggingProvider: ErrorLogger

    private var tab = TAB_AVAILABLE_ACHIEVEMENTS
    /**
     * Cursor for history paging; onPageSelected resets it to 0.
     */
    private var lastAchievementId = 0
    /**
     * While true, loadCurrentTab starts no request on either tab.
     */
    private var isEmpty = false


    /**
     * Only the available-tab load updates this, so the history handler reuses whatever count was
     * last computed.
     */
    private var visibleCount = 0


    init {
        // Injecting in init sets the lateinit providers before any other method can touch them.
        injectDependencies()
    }

    private fun injectDependencies() {
        ObsavanApplication.getInstance().injector.component.injectAchievements(this)
    }

    /**
     * Callers must ensure a current client exists; otherwise this throws IllegalStateException.
     * onStart checks this first.
     */
    private fun loadAvailableAchievements() {
        val activeClient = clientInfoProvider.currentClient
        if (activeClient != null) {
            val clientId = activeClient.id
            // Both the success and failure handlers turn this indicator off again.
            progressView?.onLoadingChanged(true)

            // switch schedulers, then subscribe with the success and failure handlers
            disposables.add((clientInfoProvider.fetchEmployees(clientId) as Single<List<Achievement>>)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onAchievementsLoadSuccess, this::onAchievementsLoadFailure))
        } else {
            throw IllegalStateException()
        }
    }

    private fun loadAchievedAchievements() {
        val activeClient = clientInfoProvider.currentClient
        if (activeClient != null) {
            val clientId = activeClient.id
            progressView?.onLoadingChanged(true)

            disposables.add((clientInfoProvider.fetchClientsPage(clientId,
                    ACHIEVEMENT_HISTORY_PAGE_SIZE,
                    lastAchievementId) as Single<List<Achievement>>)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onHistoryAchievementsLoadSuccess, this::onAchievementsLoadFailure))
        } else {
            throw IllegalStateException()
        }
    }

    private fun loadCurrentTab() {
        // After an empty history page, no load runs until onPageSelected clears the flag.
        if (!isEmpty) {
            when (tab) {
                TAB_AVAILABLE_ACHIEVEMENTS -> loadAvailableAchievements()
                TAB_ACHIEVED_ACHIEVEMENTS -> loadAchievedAchievements()
            }
        }
    }

    private fun onAchievementsLoadSuccess(clientInfo: List<Achievement>) {
        progressView?.onLoadingChanged(false)
        // On the available tab (0), completed items are dropped before counting.
        val achievedList = filterByTab(clientInfo)
        // Blocked items are excluded, so 5 items with 2 blocked give 3.
        visibleCount = countVisible(achievedList)
        this.pagerView?.updateTabs(tab, achievedList, tabTitles, visibleCount)
    }

    private fun countVisible(clientInfo: List<Achievement>): Int {
        return clientInfo.filterNot { element ->
            element.isBlocked
        }.size
    }

    /**
     * Each page is keyed by the last item's id, so the next request continues after that item. An
     * empty page sets isEmpty, which stops further loads until a page change resets it.
     */
    private fun onHistoryAchievementsLoadSuccess(clientInfo: List<Achievement>) {
        // The guard keeps the previous cursor when the page is empty.
        if (clientInfo.isNotEmpty()) {
            lastAchievementId = clientInfo.last().id
        }

        isEmpty = clientInfo.isEmpty()
        progressView?.onLoadingChanged(false)
        // The rebuilt copies are filtered by the current tab, and the count from the last
        // available-tab load is passed through.
        this.pagerView?.updateTabs(tab, filterByTab(withAchievedCopies(clientInfo)), tabTitles, visibleCount)
    }

    private fun onAchievementsLoadFailure(e: Throwable) {
        progressView?.onLoadingChanged(false)
        // Failures only show a message and log; the fields tab, cursor and isEmpty stay as they
        // were.
        progressView?.onItemSelected(R.string.dialog_about_unable_to_cancel_order_title)
        loggingProvider.logError(e)
    }

    override fun onEvent(view: Any) {
        // The cast throws ClassCastException if the view is not a MainPagerView.
        this.pagerView = view as MainPagerView
    }

    /**
     * Logs one screen event and one named event for the current tab; other tab values log nothing.
     */
    private fun openAchievementsScreen() {
        when (tab) {
            TAB_ACHIEVED_ACHIEVEMENTS -> {
                AnalyticsManager.getInstance().logPaymentsScreen()
                analyticsProvider.logEventWithBundle("on_achievement_done_open", Bundle())
            }
            TAB_AVAILABLE_ACHIEVEMENTS -> {
                AnalyticsManager.getInstance().logCarScreen()
                analyticsProvider.logEventWithBundle("on_achievement_available_open", Bundle())
            }
        }
    }

    /**
     * Each copy gets the larger of points and maxPoints for both point arguments (points 3 and
     * maxPoints 10 give 10 and 10) and true for the flag argument, with the other fields carried
     * over.
     */
    private fun withAchievedCopies(clientInfo: List<Achievement>) = clientInfo.map {
        Achievement(
                it.achievementTypeId,
                it.description,
                it.parentAchievementTypeId,
                it.parentAchievementDescription,
                maxOf(it.points, it.maxPoints),
                maxOf(it.points, it.maxPoints),
                true,
                it.prizeDescription,
                it.datetime,
                it.isBlocked,
                it.id
        )
    }

    override fun setTabListener(listener: MenuCallback?) {
        this.tabListener = listener
    }

    override fun onStart() {
        // Checking the client first keeps the loaders from throwing IllegalStateException.
        if (clientInfoProvider.currentClient == null) {
            progressView?.onItemSelected(R.string.dialog_about_unable_to_cancel_order_title)
        } else {
            loadCurrentTab()
        }
    }

    override fun getPresenter(): AnalyticsManager {
        return analyticsProvider
    }

    override fun onStop() {
        // clear disposes pending subscriptions but leaves the container usable, so a later onStart
        // can add new ones.
        disposables.clear()
    }

    override fun setupTopBar(topBarView: TopBarView, hiddenBarListener: Callback?) {
        this.pagerView?.bindTopBar(topBarView, hiddenBarListener)
        // The context must be an AppCompatActivity, or the cast throws. The adapter is built with
        // the current tab and new fragments.
        this.pagerView?.setupPagerAdapter(tab,
                tabTitles,
                createTabFragments(),
                createPageChangeListener(),
                (context as AppCompatActivity).supportFragmentManager,
                0
        )
    }

    override fun setCurrentTab(currentTab: Int) {
        this.tab = currentTab
    }



    /**
     * Loading and error callbacks go to the same listener set through setTabListener.
     */
    private val progressView: MenuCallback? get() = tabListener

    /**
     * The titles are read again on each access, and their order matches the tab constants 0 and 1.
     */
    private val tabTitles: List<String>
        get() =
            listOf(context.getString(R.string.list_item_achievement_tab_available),
                    context.getString(R.string.list_item_achievement_tab_achieved))


    private fun createPageChangeListener(): ViewPager.OnPageChangeListener {
        return object : ViewPager.OnPageChangeListener {

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                //empty body
            }

            /**
             * isEmpty and the cursor are reset before loadCurrentTab. Otherwise an earlier empty
             * page would block the load, and history would continue from the old tab's cursor.
             */
            override fun onPageSelected(position: Int) {
                isEmpty = false
                getView()?.setPageChange(position)
                tab = position
                lastAchievementId = 0
                loadCurrentTab()
                openAchievementsScreen()
            }

            override fun onPageScrollStateChanged(state: Int) {
                //empty body
            }
        }
    }

    private fun createTabFragments(): HashMap<Int, AchievementListFragment> {
        // Both fragments get their own copy of the same reload action and differ only in the
        // boolean argument.
        return hashMapOf(TAB_AVAILABLE_ACHIEVEMENTS to AchievementListFragment.newInstance(createReloadIfSelectedAction(), false),
                TAB_ACHIEVED_ACHIEVEMENTS to AchievementListFragment.newInstance(createReloadIfSelectedAction(), true))
    }

    /**
     * The action does nothing on the available tab. On the achieved tab, each call requests the
     * page after lastAchievementId.
     */
    private fun createReloadIfSelectedAction(): () -> Unit = {
        if (tab == TAB_ACHIEVED_ACHIEVEMENTS) {
            loadCurrentTab()
        }
    }

    fun getView(): MainPagerView? = pagerView

    /**
     * Tab 1 keeps completed items, and any other tab value keeps uncompleted ones. For example, on
     * tab 0, items [done, open] give [open].
     */
    private fun filterByTab(achievedList: List<Achievement>): MutableList<Achievement> {
        val itsList: MutableList<Achievement> = ArrayList()
        for (c: Achievement in achievedList) {
            val itsLogic =
                    if (tab == TAB_ACHIEVED_ACHIEVEMENTS) {
                        c.isCompleted
                    } else {
                        !c.isCompleted
                    }

            if (itsLogic) {
                itsList.add(c)
            }
        }
        return itsList
    }

}
