package app.news

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.map.descriptor.ButtonStyle
import app.ui.base.BaseCustomView
import app.ui.base2.Callback
import com.google.android.material.tabs.TabLayout
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.news_provider.models.NewsItem
import com.zenrenix.obsavan.ui.news.NewsContentView
import com.zenrenix.obsavan.ui.news.NewsListWrapperView
import com.zenrenix.obsavan.view.view.main_menu.TopBarView
import newsfilter.NewsFilter

/**
 * News screen content: a news tab and a discounts tab, each with its unread counter, over one
 * pull-to-refresh list area. In DISCOUNTS mode only the discounts list and its close button show.
 */
class NewsContentView2(context: Context) : BaseCustomView(context), NewsContentView {

    private val tabs: TabLayout
    private val refresh: SwipeRefreshLayout
    private val progress: ProgressBar
    private val closeButton: Button
    private val newsList: NewsListWrapperView
    private val actionsList: NewsListWrapperView

    private var news: List<NewsItem?> = emptyList()
    private var actions: List<NewsItem?> = emptyList()
    private var tabSelected: ((Int) -> Unit)? = null
    private var selectedTab = 0

    init {
        addView(LayoutInflater.from(context).inflate(R.layout.layout_news_content_view, this, false))
        tabs = findViewById(R.id.news_tabs)
        refresh = findViewById(R.id.news_refresh)
        progress = findViewById(R.id.news_progress)
        closeButton = findViewById(R.id.news_discounts_close)
        newsList = findViewById(R.id.news_list)
        actionsList = findViewById(R.id.news_actions_list)
        tabs.addTab(tabs.newTab().setCustomView(R.layout.layout_news_cutsom_tab_with_counter))
        tabs.addTab(tabs.newTab().setCustomView(R.layout.layout_news_cutsom_tab_with_counter))
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                showTab(tab.position)
                tabSelected?.invoke(tab.position)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        disableOverScroll(refresh)
    }

    override fun setupTopBar(topBarView: TopBarView, onMenuClick: Callback?, title: String?, favorites: Boolean) {
        topBarView.setShouldShowTitle(true)
        topBarView.title = title
        topBarView.configureTitleView()
        topBarView.backgroundType = ButtonStyle.WHITE
        topBarView.setBackBackgroundType(ButtonStyle.WHITE)
        topBarView.setClickListener { onMenuClick?.call() }
        // The back button shows everywhere but in DISCOUNTS mode, which closes by its own button.
        topBarView.setBackButtonFlags(favorites, false)
        topBarView.showAlert()
    }

    override fun showAlert() {}

    /** Ends the pull-to-refresh spinner. */
    override fun showEmptyState() {
        refresh.isRefreshing = false
    }

    override fun setProgressVisible(visible: Boolean) {
        progress.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** True while the pull-to-refresh spinner runs. */
    override fun isSearchActive(): Boolean = refresh.isRefreshing

    /** True while the loading progress shows. */
    override fun hasNewNews(): Boolean = progress.visibility == View.VISIBLE

    override fun setOnRetry(onRetry: Function0<*>?) {
        refresh.setOnRefreshListener { onRetry?.invoke() }
    }

    override fun showFilter(visible: Boolean, onClick: Function0<*>?) {
        closeButton.visibility = if (visible) View.VISIBLE else View.GONE
        closeButton.setOnClickListener { onClick?.invoke() }
    }

    /**
     * news and favoriteIds are the news and the discounts lists; a null list hides its tab. The
     * tabs show only when both lists are there.
     */
    @Suppress("UNCHECKED_CAST")
    override fun setupNewsList(
        news: MutableList<Any?>?,
        favoriteIds: MutableList<Any?>?,
        listener: NewsListWrapperView.Listener?,
        filterChanged: Function1<*, *>?,
        filter: NewsFilter?
    ) {
        this.news = (news as List<NewsItem?>?) ?: emptyList()
        this.actions = (favoriteIds as List<NewsItem?>?) ?: emptyList()
        tabSelected = filterChanged as ((Int) -> Unit)?
        newsList.listener = listener
        actionsList.listener = listener
        newsList.setNewsList(this.news)
        actionsList.setNewsList(this.actions)
        newsList.updateList()
        actionsList.updateList()
        tabs.visibility = if (news != null && favoriteIds != null) View.VISIBLE else View.GONE
        val tab = when {
            filter == NewsFilter.DISCOUNTS || news == null -> 1
            favoriteIds == null -> 0
            else -> selectedTab
        }
        updateCounters()
        showTab(tab)
    }

    override fun setSelectedTab(innerTabPosition: Int) {
        if (innerTabPosition !in 0..1) return
        selectedTab = innerTabPosition
        tabs.getTabAt(innerTabPosition)?.select()
        showTab(innerTabPosition)
    }

    /** An item was read: the counter of its tab (discounts when visible) is counted again. */
    override fun setUnreadCount(visible: Boolean, count: Long) {
        updateCounters()
    }

    private fun showTab(position: Int) {
        selectedTab = position
        newsList.visibility = if (position == 0) View.VISIBLE else View.GONE
        actionsList.visibility = if (position == 1) View.VISIBLE else View.GONE
        styleTab(0, position == 0)
        styleTab(1, position == 1)
    }

    private fun updateCounters() {
        setTab(0, context.getString(R.string.activity_news_title), news.count { it != null && !it.isWasRead })
        setTab(1, context.getString(R.string.actions_tab_title), actions.count { it != null && !it.isWasRead })
    }

    private fun setTab(position: Int, title: String, unread: Int) {
        val custom = tabs.getTabAt(position)?.customView ?: return
        custom.findViewById<TextView>(R.id.tab_title)?.text = title
        custom.findViewById<TextView>(R.id.order_counter)?.apply {
            text = unread.toString()
            visibility = if (unread > 0) View.VISIBLE else View.GONE
        }
    }

    private fun styleTab(position: Int, selected: Boolean) {
        val custom = tabs.getTabAt(position)?.customView ?: return
        custom.findViewById<TextView>(R.id.tab_title)?.apply {
            setTypeface(null, if (selected) Typeface.BOLD else Typeface.NORMAL)
            setTextColor(ContextCompat.getColor(context, if (selected) R.color.accent else R.color.custom_tab_color))
        }
        custom.findViewById<TextView>(R.id.order_counter)?.setBackgroundResource(
            if (selected) R.drawable.orders_count_background else R.drawable.orders_count_background_unselected
        )
    }
}
