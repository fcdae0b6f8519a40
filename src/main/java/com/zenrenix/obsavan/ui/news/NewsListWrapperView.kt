/*
 * Shows a news list in a RecyclerView and reports reading and paging to a Listener. setNewsList
 * only stores the items. showAlert then rebuilds a fresh NewsAdapter from ExpandableNewsItem
 * copies. During the build, the item whose id and vtmKey match NewsManager's last id and cursor is
 * marked. A delayed click then marks its source NewsItem read, notifies the listener and scrolls
 * to it. Reaching the bottom of the list may ask the listener for more items.
 */
package com.zenrenix.obsavan.ui.news

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import app.ui.base.BaseCustomView
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.news_provider.models.NewsItem
import com.zenrenix.obsavan.view.adapters.CustomLayoutManager2
import newsitems.ExpandableNewsItem
import app.news.NewsManager

class NewsListWrapperView : BaseCustomView, NewsAdapter.OnNewsItemClickListener {

    interface Listener {
        fun onLoadMore()

        fun onItemRead(newsItem: NewsItem)
    }

    var listener: Listener? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    init {
        initViewsAndListeners()
    }

    lateinit var recyclerView: RecyclerView

    private var newsList: List<NewsItem?>? = null

    fun setNewsList(newsList: List<NewsItem?>?) {
        this.newsList = newsList
    }

    override fun showAlert() {
        updateList()
    }

    /**
     * Finds the source NewsItem by the first itemId match, and does nothing if the id is not in
     * newsList. The work is posted on the RecyclerView's handler with a 250 ms delay, the same
     * value updateList uses as change duration.
     */
    override fun onNewsItemClick(position: Int, newsItem: ExpandableNewsItem) {
        val item = newsList?.firstOrNull { it?.itemId == newsItem.itemId } ?: return
        recyclerView.handler.postDelayed({ markItemReadAndScroll(item, this, position) }, 250)
    }

    private fun initViewsAndListeners() {
        // The layout is inflated with attachToRoot false and then added, so its root becomes a
        // single child of this view. The recycler must be found before the scroll listener and
        // overscroll setup, because both use the lateinit field.
        val inflatedView = LayoutInflater.from(context)
            .inflate(R.layout.layout_news_list_wrapper, this, false)

        addView(inflatedView)

        findRecyclerView()

        setupScrollListener()
        disableOverScroll(recyclerView)
    }

    private fun findRecyclerView() {
        recyclerView = findViewById(R.id.news_item_recycler)
    }

    /**
     * Returns an empty list for null or empty input and skips null entries. i counts only non-null
     * entries, so it matches the item's index in result. For example, with [A, null, B] where B
     * matches the last id and cursor, B is marked, set read and clicked at position 1.
     */
    fun buildItems(list: List<NewsItem?>?): MutableList<ExpandableNewsItem> {
        val lastId = NewsManager.getInstance().lastItemId
        val lastCursor = NewsManager.getInstance().lastCursor

        val result = ArrayList<ExpandableNewsItem>()

        if (list == null || list.isEmpty()) {
            return result
        }

        var i = -1

        for (news in list) {
            if (news == null) {
                continue
            }
            val orderCrewHelper = ExpandableNewsItem(
                news.itemId,
                news.header,
                news.body,
                news.createTime,
                news.vtmKey,
                news.isAction,
                news.pictureUrl ?: "",
                false,
                news.validDate,
                news.version
            )
            orderCrewHelper.isWasRead = news.isWasRead

            val isMarked = orderCrewHelper.itemId == lastId && orderCrewHelper.vtmKey == lastCursor
            i++
            orderCrewHelper.setMarked(isMarked)
            result += orderCrewHelper

            // The copy is marked read at once. The source NewsItem is marked read only when the
            // posted click runs.
            if (isMarked) {
                orderCrewHelper.isWasRead = true
                onNewsItemClick(i, orderCrewHelper)
            }
        }
        return result
    }

    fun setupScrollListener() {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                val list = newsList

                // Fires only when the list cannot scroll further down and has come to rest.
                // newsList must also be non-empty, with a non-null first item whose isAction is
                // true. Each idle stop at the bottom can call onLoadMore again.
                if (!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE && list != null) {
                    if (list.isNotEmpty()) {
                        val firstNews = list[0]

                        if (firstNews != null && firstNews.isAction) {
                            listener?.onLoadMore()
                        }
                    }
                }
            }
        })
    }

    /**
     * A null list still shows the recycler, but with no items, because buildItems returns an empty
     * list for null. Only an empty non-null list hides it. Each call builds a new adapter and
     * layout manager, so earlier adapter state is dropped.
     */
    fun updateList() {
        val localNewsList = newsList

        if (localNewsList != null && localNewsList.isEmpty()) {
            recyclerView.visibility = GONE
            return
        } else {
            recyclerView.visibility = VISIBLE
        }

        val adapter = NewsAdapter(this.context)
        adapter.setItems(buildItems(newsList))
        adapter.notifyDataSetChanged()
        adapter.listener = this

        (recyclerView.itemAnimator as SimpleItemAnimator).setSupportsChangeAnimations(false)
        (recyclerView.itemAnimator as SimpleItemAnimator).setChangeDuration(250)

        recyclerView.setLayoutManager(CustomLayoutManager2(recyclerView.context))
        recyclerView.setAdapter(adapter)
    }

    companion object {

        /**
         * Lives in the companion, so it reaches the view only through the passed reference. It
         * marks the source item read, tells the listener, then smooth-scrolls to the position.
         * Without a layout manager, only the first two steps happen.
         */
        private fun markItemReadAndScroll(newsItem: NewsItem, view: NewsListWrapperView, position: Int) {
            newsItem.isWasRead = true
            view.listener?.onItemRead(newsItem)

            val manager = view.recyclerView.layoutManager

            manager?.smoothScrollToPosition(view.recyclerView, RecyclerView.State(), position)
        }
    }
}
