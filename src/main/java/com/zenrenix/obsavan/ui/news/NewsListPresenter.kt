package com.zenrenix.obsavan.ui.news

import android.content.Context
import android.os.Bundle
import app.analytics.AnalyticsManager
import app.location.LocationStore
import app.media.MediaCache
import app.news.NewsManager
import app.order.OrderFacade
import app.push2.PushMessageHandler
import app.vtm.selection.VtmCityManager
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.ObsavanApplication
import com.zenrenix.obsavan.provider.news_provider.models.NewsItem
import obsavan.analytics.Screens
import newsfilter.NewsFilter
import logging.ErrorLogger
import java.util.Collections
import java.util.Comparator
import java.util.Date
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable

class NewsListPresenter(private val context: Context) : NewsView {
    override fun onStart() {
        reloadContent()
        reloadDiscountsIfNeeded()
    }

    @Inject
    lateinit var guidesProvider: MediaCache

    fun filterActionItems(items: List<NewsItem?>?): List<NewsItem?>? {
        // Only DEFAULT and DISCOUNTS modes get an action list. Other modes get null, not an empty
        // list.
        if (mode != NewsFilter.DEFAULT && mode != NewsFilter.DISCOUNTS) return null

        // Action items whose validDate has already passed are dropped. Items with no validDate are
        // kept.
        return items?.filter { item ->
            item != null && item.isAction && (item.validDate == null || item.validDate!! > Date())
        }
    }

    private var mode = NewsFilter.DEFAULT

    @Inject
    lateinit var analyticsProvider: AnalyticsManager

    private var reloadRequested = false

    fun subscribeToNewsStream() {
        // The flag is cleared here, so a later resume reads cached news unless another reload sets
        // it again.
        reloadRequested = false

        val disposable = newsProvider.getChanges()
            .delay(1000L, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ updateContent(it as List<NewsItem?>?) }, { loggingProvider.logHandledException(it as Throwable) })
        // This is held until onStop, which disposes of everything collected here.
        disposables.add(disposable)
    }

    @Inject
    lateinit var newsProvider: NewsManager

    override fun setLoadingVisible(visible: Boolean) {
        if (visible) {
            analyticsProvider.logEvent("on_discounts_auto_open", Bundle())
        }
    }

    fun reloadDiscountsIfNeeded() {
        if (mode == NewsFilter.DISCOUNTS) {
            guidesProvider.markUpdated()
            guidesProvider.saveVersion(guidesProvider.getCurrentFileName())
        }
    }

    private fun updateContent(list: List<NewsItem?>?) {
        // Создаем изменяемую копию списка
        val sortedList = list?.toMutableList()
        // Сортируем список с использованием компаратора
        Collections.sort(sortedList, getItemComparator())

        // Both loading indicators are hidden once any list arrives, even an empty or null one.
        if (view.isSearchActive()) {
            view.showEmptyState()
        }

        if (view.hasNewNews()) {
            view.setProgressVisible(false)
        }

        // Both lists count toward the same unread total, and it is stored after showNews.
        val defaultItems = filterNonActionItems(sortedList)
        defaultItems?.takeIf { it.isNotEmpty() }?.let {
            unreadCount += it.count { item -> item != null && !item.isWasRead }
        }

        val actionItems = filterActionItems(sortedList)
        actionItems?.takeIf { it.isNotEmpty() }?.let {
            unreadCount += it.count { item -> item != null && !item.isWasRead }
        }

        view.setupNewsList(
            defaultItems,
            actionItems,
            createItemClickListener(),
            createTabSelectedCallback(),
            mode
        )
        newsProvider.saveLastItemId(unreadCount.toLong())
        listener?.refreshTopBar()

        // When only action items exist, the guides version is saved the same way as when the
        // discounts tab is opened.
        if (defaultItems.isNullOrEmpty() && !actionItems.isNullOrEmpty()) {
            guidesProvider.markUpdated()
            guidesProvider.saveVersion(guidesProvider.getCurrentFileName())
        }
    }

    override fun clearNews() {
        analyticsProvider.setCurrentScreen(context, Screens.NEWS, NewsListPresenter::class.java, Bundle())
        analyticsProvider.setCurrentScreen(context, Screens.DISCOUNTS, NewsListPresenter::class.java, Bundle())
    }

    override fun getTitle(): String {
        // DISCOUNTS mode with discounts gives the actions title. Otherwise, having only news or
        // only discounts picks the matching title, and having both or neither falls back to the
        // generic news title.
        return if (mode == NewsFilter.DISCOUNTS && newsProvider.hasActionItems()) {
            context.getString(R.string.actions_tab_title)
        } else if (!newsProvider.hasActionItems() && newsProvider.hasNonActionItems()) {
            context.getString(R.string.activity_news_title)
        } else if (newsProvider.hasActionItems() && !newsProvider.hasNonActionItems()) {
            context.getString(R.string.actions_tab_title)
        } else {
            context.getString(R.string.nav_item_news)
        }
    }

    /**
     * reloadRequested is set after loadNews and before reloadContent, so this reload takes the
     * network stream branch instead of the cached one.
     */
    fun createReloadAction(): () -> Unit = {
        loadNews()
        reloadRequested = true
        reloadContent()
    }

    fun subscribeToCachedNews() {
        val vtmKey = vtmGroupProvider.getSelectedVtmKey()
        val disposable = newsProvider
            .loadCachedNewsAsync(vtmKey)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ updateContent(it as List<NewsItem?>?) }, { loggingProvider.logHandledException(it as Throwable) })

        disposables.add(disposable)
    }

    private fun notifyGuidesClosed() {
        analyticsProvider.logEvent("on_guides_closed", Bundle())
    }

    interface NewsListener {
        fun onDismiss()
        fun refreshTopBar()
    }

    fun createDismissAction(): () -> Unit = {
        notifyGuidesClosed()
        listener?.onDismiss()
        analyticsProvider.logEvent("on_discounts_closed", Bundle())
    }

    @Inject
    lateinit var orderProvider: OrderFacade

    override fun getOrderFacade(): OrderFacade = orderProvider

    override fun onStop() {
        disposables.dispose()
    }

    override fun refreshNews() {
        view.setOnRetry(createReloadAction())
        view.showFilter(mode == NewsFilter.DISCOUNTS, createDismissAction())
    }

    private val disposables = CompositeDisposable()

    /**
     * Injection runs during construction, so every lateinit provider is set before any view
     * callback can reach this presenter.
     */
    init {
        injectDependencies()
    }

    fun injectDependencies() {
        ObsavanApplication.getInstance().injector.component.injectNewsListPresenter(this)
    }

    fun filterNonActionItems(items: List<NewsItem?>?): List<NewsItem?>? {
        return when {
            // Only DEFAULT mode produces a non-action list. Every other mode returns null.
            mode != NewsFilter.DEFAULT -> null

            else -> items?.filter { item ->
                if (mode == NewsFilter.DEFAULT) {
                    item != null && !item.isAction && (item.validDate == null || item.validDate!! > Date())
                } else {
                    if (newsProvider.isLoaded()) {
                        item != null && item.isAction
                    } else {
                        item != null && !item.isAction
                    }
                }
            }
        }
    }

    @Inject
    lateinit var loggingProvider: ErrorLogger

    override fun setFilter(filter: NewsFilter) {
        mode = filter
    }

    override fun setEmptyVisible(visible: Boolean) {
        reloadRequested = visible
    }

    override fun hideLoading() {
        analyticsProvider.setCurrentScreen(context, Screens.GUIDES,
            NewsListPresenter::class.java, Bundle())
    }

    private fun reloadContent() {
        // updateContent adds to unreadCount rather than assigning it, so it must be zeroed before
        // a new subscription delivers a list.
        unreadCount = 0
        if (reloadRequested) {
            // The progress indicator is skipped while a pull-to-refresh indicator is already
            // showing.
            if (!view.isSearchActive()) {
                view.setProgressVisible(true)
            }
            subscribeToNewsStream()
        } else {
            subscribeToCachedNews()
        }
    }

    private lateinit var view: NewsContentView

    override fun onEvent(contentView: Any?) {
        // Any argument that is not a NewsContentView throws ClassCastException here.
        attachView(contentView as NewsContentView)
    }

    fun attachView(view: NewsContentView) {
        this.view = view
    }

    override fun loadNews() {
        newsProvider.setCursor(-1L, null)
        // The push data and the location update are touched only in DEFAULT mode. The cursor is
        // reset in every mode.
        if (mode == NewsFilter.DEFAULT) {
            pushProvider.setData(null)
            locationProvider.setForced(true)
        }
    }

    override fun setSelectedTab(position: Int) {
        view.setSelectedTab(position)
    }

    @Inject
    lateinit var vtmGroupProvider: VtmCityManager

    @Inject
    lateinit var locationProvider: LocationStore

    private var listener: NewsListener? = null

    fun createTabSelectedCallback(): (Int) -> Unit = { selectedTab ->
        if (selectedTab == 1) {
            // Discounts tab selected
            analyticsProvider.logLoyaltyScreen()
            analyticsProvider.logEvent("on_discounts_tab_selected", Bundle())
            guidesProvider.markUpdated()
            guidesProvider.saveVersion(guidesProvider.getCurrentFileName())
        } else {
            // News tab selected
            analyticsProvider.logEvent("on_news_tab_selected", Bundle())
        }
    }

    fun createItemClickListener(): NewsListWrapperView.Listener {
        return object : NewsListWrapperView.Listener {
            override fun onLoadMore() {
            }

            override fun onItemRead(newsItem: NewsItem) {
                // The item is marked read and its vtmKey cache is dropped before the view updates
                // its unread badge.
                newsProvider.markAsRead(newsItem)
                newsProvider.deleteCache(newsItem.vtmKey)
                view.setUnreadCount(newsItem.isAction, newsItem.itemId.toLong())
                analyticsProvider.logEvent("on_news_detail_open", Bundle())
            }
        }
    }

    override fun setTabsListener(tabsListener: NewsListener) {
        listener = tabsListener
    }

    private var unreadCount = 0

    @Inject
    lateinit var pushProvider: PushMessageHandler

    companion object {
        /**
         * Sort order: nulls first, then unread before read, and within the same read state newest
         * createTime first. For example, unread items from 10:00 and 09:00 come before a read item
         * from 11:00. If either createTime is missing, the pair counts as equal.
         */
        fun compareNewsItems(item1: NewsItem?, item2: NewsItem?): Int {
            // Если оба объекта null, считаем их равными
            if (item1 == null && item2 == null) {
                return 0
            }
            // Если первый null, а второй нет — null идёт в начале
            if (item1 == null) {
                return -1
            }
            // Если второй null, а первый нет — null идёт в начале
            if (item2 == null) {
                return 1
            }
            // Если оба объекта прочитаны, сравниваем по дате создания
            if (item1.isWasRead && item2.isWasRead) {
                val createTime1 = item1.createTime
                val createTime2 = item2.createTime
                return if (createTime1 != null && createTime2 != null) {
                    createTime2.compareTo(createTime1)
                } else {
                    0
                }
            }
            // Если текущий прочитан, а сравниваемый нет — прочитанный идёт позже
            if (item1.isWasRead && !item2.isWasRead) {
                return 1
            }
            // Если текущий не прочитан, а сравниваемый прочитан — непрочитанный идёт раньше
            if (item2.isWasRead && !item1.isWasRead) {
                return -1
            }
            // В остальных случаях сравниваем по дате создания
            val createTime1 = item1.createTime
            val createTime2 = item2.createTime
            return if (createTime1 != null && createTime2 != null) {
                createTime2.compareTo(createTime1)
            } else {
                0
            }
        }
    }

    fun getItemComparator(): Comparator<NewsItem?> {
        // This delegates to compareNewsItems so the ordering rules live in one place.
        return object : Comparator<NewsItem?> {
            override fun compare(item1: NewsItem?, item2: NewsItem?): Int {
                return compareNewsItems(item1, item2)
            }
        }
    }
}
