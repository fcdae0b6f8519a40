/*
 * Renders a balance detail screen as a custom view: a swipeable account pager with a tab
 * indicator, filter chips, a loading flap and spinner, and a transaction history list. The layout
 * is inflated and its children are bound once, in the constructor, so every other method relies on
 * those lateinit fields already being set. buildHistoryItems turns flat history records into day
 * header, content and divider rows. setupList installs those rows in a fresh BalanceDetailAdapter
 * with a sticky-header decoration, and showBalances later either diffs new rows into that adapter
 * or replaces them. Messages go through one Snackbar held in a field, so showing a new one first
 * dismisses the visible one.
 */
package app.balancedetail

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import balancelist.BalanceListItem
import app.balance.BalancePagerAdapter
import com.zenrenix.obsavan.ui.balance_detail.models.AccountModel
import app.ui.base.BaseCustomView
import app.ui.base2.Callback
import app.history2.HistoryDiffCallback
import app.map.descriptor.ButtonStyle
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.R.id as ViewIds
import com.zenrenix.obsavan.provider.client_info_provider.models.AccountHistoryItem
import com.zenrenix.obsavan.ui.balance_detail.adapters.BalanceDetailAdapter
import com.zenrenix.obsavan.ui.family.views.CustomChips
import com.zenrenix.obsavan.utils.DateTimeHelper
import com.zenrenix.obsavan.view.view.StickyHeaderDecoration
import com.zenrenix.obsavan.view.view.main_menu.RtlCustomViewPager
import com.zenrenix.obsavan.view.view.main_menu.TopBarView
import java.util.ArrayList
import java.util.Calendar

class BalanceDetailView2(context: Context) : BaseCustomView(context), BalanceDetailView {

    /**
     * Assigned in bindViews during construction; reading any of these lateinit fields earlier
     * throws UninitializedPropertyAccessException.
     */
    lateinit var rootLayout: ConstraintLayout
    lateinit var accountsPager: RtlCustomViewPager
    lateinit var pagerIndicatorLayout: TabLayout
    lateinit var filterChips: CustomChips
    lateinit var whiteFlap: View
    lateinit var loadInProgress: ProgressBar
    lateinit var itemsRecyclerView: RecyclerView
    lateinit var emptyListTextView: TextView
    @JvmField
    var snackbar: Snackbar? = null
    /**
     * The listener last attached by setupList, kept so the next setupList call can detach it
     * instead of stacking listeners.
     */
    private var listScrollListener: RecyclerView.OnScrollListener? = null

    init {
        initViews()
    }

    private fun initViews() {
        // Inflated with attachToRoot false and then added explicitly, so the inflated root keeps
        // layout params built against this view as its parent.
        val view = LayoutInflater.from(context)
            .inflate(R.layout.layout_balance_detail_view, this, false)
        addView(view)

        // Must follow addView: findViewById searches this view's children, which exist only once
        // the inflated layout is attached.
        bindViews()

        disableOverScroll(accountsPager)
        disableOverScroll(itemsRecyclerView)
    }

    private fun runCallback(callback: Callback?, view: View) {
        // A missing callback turns a top bar click into a no-op.
        if (callback == null)
            return

        callback.call()
    }

    private fun bindViews() {
        rootLayout = findViewById(ViewIds.root_view)
        accountsPager = findViewById(ViewIds.balance_view_pager)
        pagerIndicatorLayout = findViewById(ViewIds.balance_view_indicator)
        filterChips = findViewById(ViewIds.balance_view_filter_chips)
        whiteFlap = findViewById(ViewIds.white_flap)
        loadInProgress = findViewById(ViewIds.load_progress)
        itemsRecyclerView = findViewById(ViewIds.balance_view_filter_recycler)
        emptyListTextView = findViewById(ViewIds.balance_view_empty_msg)
    }

    private fun onSnackbarAction(view: View) {
        // Bound only as the action of a bar made in showMessage, so snackbar is already set
        // whenever this runs.
        snackbar!!.dismiss()
    }

    override fun setBalanceVisible(isVisible: Boolean) {
        // Passing true shows the empty-list message with its text; false clears the text and
        // removes the view from layout with GONE.
        if (isVisible) {
            emptyListTextView.text = context.getText(R.string.balance_detail_empty_msg)
            emptyListTextView.visibility = View.VISIBLE
        } else {
            emptyListTextView.text = null
            emptyListTextView.visibility = View.GONE
        }
    }

    override fun showBalances(items: List<*>?, clearItems: Boolean) {
        // Only a non-empty list reveals the recycler and hides the message; null or empty input
        // leaves both visibilities as they were.
        if (items != null && !items.isEmpty()) {
            itemsRecyclerView.visibility = View.VISIBLE
            emptyListTextView.visibility = View.GONE
        }

        // Reuses the installed adapter when it is a BalanceDetailAdapter; otherwise, including
        // when no adapter is set yet, the else branch builds a new one.
        if (itemsRecyclerView.adapter != null && itemsRecyclerView.adapter is BalanceDetailAdapter) {
            val adapter = itemsRecyclerView.adapter as BalanceDetailAdapter

            val newItems = buildHistoryItems(items)

            with(adapter) {
                if (!clearItems) {
                    // Compares the adapter's current rows with the rebuilt ones, so that only
                    // changed rows are notified and animated.
                    val diffCallback = HistoryDiffCallback(getItems(), newItems)

                    val result = DiffUtil.calculateDiff(
                        diffCallback
                    )

                    // The new list is stored before dispatching, so rows rebound by the dispatched
                    // notifications read the new data.
                    setItems(newItems)

                    result.dispatchUpdatesTo(this)

                    // Scroll down after applying the diff
                    if (itemsRecyclerView.layoutManager is LinearLayoutManager) {
                        val layoutManager = itemsRecyclerView.layoutManager as LinearLayoutManager

                        // Example: with row 5 first visible, the list jumps to row 7, placed half
                        // a header height below the top edge.
                        layoutManager.scrollToPositionWithOffset(
                            layoutManager.findFirstVisibleItemPosition() + 2,
                            context.resources.getDimension(R.dimen.balance_list_item_header_height).toInt() / 2
                        )
                    }
                } else {
                    // A cleared refresh skips diffing, rebinds every row and smoothly returns to
                    // the top.
                    setItems(newItems)
                    notifyDataSetChanged()

                    itemsRecyclerView.smoothScrollToPosition(0)
                }
            }
        } else {
            val adapter = BalanceDetailAdapter()
            adapter.setItems(buildHistoryItems(items))

            itemsRecyclerView.layoutManager = LinearLayoutManager(context)
            // This path adds a decoration without removing earlier ones; only setupList strips
            // existing StickyHeaderDecoration instances first.
            itemsRecyclerView.addItemDecoration(StickyHeaderDecoration(adapter))
            itemsRecyclerView.adapter = adapter

            adapter.notifyDataSetChanged()
        }
    }

    override fun showAlert() {

    }

    override fun setRefreshEnabled(isVisible: Boolean) {
        loadInProgress.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    override fun setupTopBar(topBarView: TopBarView, callback: Callback?) {
        topBarView.setShouldShowTitle(true)
        topBarView.setBackButtonFlags(true, false)
        topBarView.configureTitleView()
        topBarView.setBackgroundType(ButtonStyle.GRAY)
        topBarView.setBackBackgroundType(ButtonStyle.WHITE)
        topBarView.setClickListener { view -> runCallback(callback, view) }
        topBarView.setTitle(topBarView.getResources().getString(R.string.balance_detail_title))
        topBarView.showAlert()
    }

    override fun getSelectedChip(): Int {
        return filterChips.getSelectedChip()
    }

    override fun setupChips(chips: List<*>?, selectedListener: CustomChips.ChipSelectedListener) {
        // Elements that are not CustomChips.Chip are dropped; a null chips list is passed on as
        // null.
        filterChips.list = chips?.filterIsInstance<CustomChips.Chip>()
        filterChips.setListener(selectedListener)
        filterChips.showAlert()
    }

    override fun setupPager(
        accountHistoryItems: ArrayList<*>?,
        position: Int,
        onPageChangeListener: ViewPager.OnPageChangeListener
    ) {
        // Requires this view to have been created with an AppCompatActivity context; any other
        // Context makes this cast throw ClassCastException.
        val baseActivity = context as AppCompatActivity
        val fragmentManager = baseActivity.supportFragmentManager

        val balancePagerAdapter = BalancePagerAdapter(fragmentManager)

        balancePagerAdapter.setAccounts(
            accountHistoryItems?.filterIsInstance<AccountModel>() ?: ArrayList()
        )

        val horizontalSizePx = context.resources.getDimension(R.dimen.normal_margin).toInt()
        // Disabling clipping while padding both sides lets the neighbouring pages show at the
        // edges of the current one.
        accountsPager.clipToPadding = false
        accountsPager.setPadding(horizontalSizePx, 0, horizontalSizePx, 0)

        pagerIndicatorLayout.setupWithViewPager(accountsPager, true)
        accountsPager.adapter = balancePagerAdapter

        // A negative position keeps the pager's default page.
        if (position >= 0) {
            accountsPager.currentItem = position
        }

        // Attached after the initial page is set, so that initial selection is not reported to
        // this listener.
        accountsPager.addOnPageChangeListener(onPageChangeListener)

        balancePagerAdapter.notifyDataSetChanged()
    }

    override fun showMessage(message: String) {
        // Keeps at most one bar from this view on screen: a showing bar is dismissed before its
        // replacement is created.
        if (snackbar != null && snackbar!!.isShown()) {
            snackbar!!.dismiss()
        }

        snackbar = Snackbar.make(
            rootLayout,
            message,
            Snackbar.LENGTH_SHORT
        )

        snackbar!!.setAction(R.string.app_error_dialog_btn) { view -> onSnackbarAction(view) }
        snackbar!!.show()
    }

    /**
     * Rows are built in input order, and a header is emitted only when a record's day is earlier
     * than the current header day, so records are expected newest first. Example: records on day
     * A, day A, then an earlier day B give header, content, content, divider, header, content,
     * which is six rows for three records.
     */
    fun buildHistoryItems(items: List<*>?): MutableList<BalanceListItem> {
        val balanceDetailItems: MutableList<BalanceListItem> =
            ArrayList()

        if (items != null && !items.isEmpty()) {
            var calendar: Calendar? = null
            val size = items.size
            var i = 0

            while (i < size) {
                // Every element is cast to AccountHistoryItem; an element of any other type throws
                // ClassCastException.
                val item = items[i] as AccountHistoryItem
                val createDate = BalanceListItem.parseDate(
                    "yyyyMMddHHmmss",
                    item.createTime
                )

                // The first record always opens a header and sets the reference day for the group.
                if (calendar == null) {
                    balanceDetailItems.add(
                        BalanceListItem(
                            item,
                            BalanceDetailAdapter.ViewType.HEADER,
                            BalanceListItem.parseDate(
                                "yyyyMMddHHmmss",
                                item.createTime
                            )
                        )
                    )
                    calendar = createDate
                } else if (createDate != null && DateTimeHelper.truncateToDay(createDate)
                        .compareTo(DateTimeHelper.truncateToDay(calendar)) < 0
                ) {
                    // Same-day or later records get no header; only a strictly earlier day,
                    // compared after truncating both dates to the day, starts a new group and
                    // moves the reference day.
                    balanceDetailItems.add(
                        BalanceListItem(
                            item,
                            BalanceDetailAdapter.ViewType.HEADER,
                            BalanceListItem.parseDate(
                                "yyyyMMddHHmmss",
                                item.createTime
                            )
                        )
                    )
                    calendar = createDate
                }

                // Every record gets exactly one content row, whatever its grouping.
                balanceDetailItems.add(
                    BalanceListItem(
                        item,
                        BalanceDetailAdapter.ViewType.CONTENT,
                        BalanceListItem.parseDate(
                            "yyyyMMddHHmmss",
                            item.createTime
                        )
                    )
                )

                // The last item has no successor; the lookup past the end is ignored
                try {
                    // A divider closes the current group when the next record falls on a different
                    // day from the reference day.
                    if (!DateTimeHelper.isSameDay(
                            calendar!!, BalanceListItem.parseDate(
                                "yyyyMMddHHmmss",
                                (items[i + 1] as AccountHistoryItem).createTime
                            )!!
                        )
                    ) {
                        balanceDetailItems.add(
                            BalanceListItem(
                                item,
                                BalanceDetailAdapter.ViewType.DIVIDER,
                                BalanceListItem.parseDate(
                                    "yyyyMMddHHmmss",
                                    item.createTime
                                )
                            )
                        )
                    }
                } catch (_: IndexOutOfBoundsException) {
                }

                i++
            }
        }

        return balanceDetailItems
    }

    override fun setCommonLoadProgress(visible: Boolean) {
        // Toggles the white flap view, which is separate from the spinner that setRefreshEnabled
        // toggles.
        whiteFlap.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun setupList(
        items: List<*>?,
        scrollListener: RecyclerView.OnScrollListener
    ) {
        // Always starts from a new adapter, discarding the rows of the previous one, so no diff is
        // applied here.
        val adapter = BalanceDetailAdapter()

        adapter.setItems(buildHistoryItems(items))

        // Iterates from the last index down, so each removal does not shift the indices still to
        // be visited.
        for (i in itemsRecyclerView.itemDecorationCount - 1 downTo 0) {
            if (itemsRecyclerView.getItemDecorationAt(i) is StickyHeaderDecoration) {
                itemsRecyclerView.removeItemDecorationAt(i)
            }
        }

        itemsRecyclerView.layoutManager = LinearLayoutManager(context)
        itemsRecyclerView.addItemDecoration(StickyHeaderDecoration(adapter))
        itemsRecyclerView.adapter = adapter

        // Detaches the previously registered listener, so repeated setup leaves only the newest
        // scroll listener from this method attached.
        listScrollListener?.let { itemsRecyclerView.removeOnScrollListener(it) }
        listScrollListener = scrollListener
        itemsRecyclerView.addOnScrollListener(scrollListener)

        adapter.notifyDataSetChanged()
    }
}
