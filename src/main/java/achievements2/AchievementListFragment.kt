package achievements2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.achievement.UiAchievement
import app.clientinfo.diff.ClientInfoDiffCallback
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.client_info_provider.models.Achievement
import com.zenrenix.obsavan.ui.achievement.adapters.AchievementListAdapter
import com.zenrenix.obsavan.ui.achievement.views.AchievementListPlaceholder
import com.zenrenix.obsavan.view.fragments.base.BaseFragment
import com.zenrenix.obsavan.view.view.StickyHeaderDecoration
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * One tab of the achievements screen. The available tab shows the last list it was given; the
 * achieved tab keeps the history pages it was given, grouped under a date header per day, and asks
 * for the next page through onLoadMore when scrolled to the end. Until a list arrives, and after
 * showPlaceholder, the placeholder rows pulse.
 */
class AchievementListFragment : BaseFragment() {

    companion object {
        private const val SERVER_DATE_FORMAT = "yyyyMMddHHmmss"

        /**
         * Arguments are kept only in fields, so a fragment the system recreates has no loader and
         * shows the available tab.
         */
        fun newInstance(onLoadMore: (() -> Unit)?, isAchieved: Boolean): AchievementListFragment {
            return AchievementListFragment().apply {
                this.onLoadMore = onLoadMore
                this.isAchieved = isAchieved
            }
        }
    }

    private var onLoadMore: (() -> Unit)? = null
    private var isAchieved = false

    /** Null until the first list arrives. */
    private var achievements: List<Achievement>? = null
    private var isLoadingMore = false

    private var adapter: AchievementListAdapter? = null
    private var recyclerView: RecyclerView? = null
    private var placeholder: AchievementListPlaceholder? = null
    private var emptyView: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.layout_achievement_list_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView = view.findViewById(R.id.achievements_recycler)
        placeholder = view.findViewById(R.id.achievements_placeholder)
        emptyView = view.findViewById(R.id.achievements_empty)

        val listAdapter = AchievementListAdapter(requireContext())
        adapter = listAdapter
        recyclerView?.let { rv ->
            rv.layoutManager = LinearLayoutManager(context)
            rv.adapter = listAdapter
            if (isAchieved) rv.addItemDecoration(StickyHeaderDecoration(listAdapter))
            rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // One request at a time; the next list that arrives allows another.
                    if (dy > 0 && !isLoadingMore && !recyclerView.canScrollVertically(1)) {
                        isLoadingMore = true
                        onLoadMore?.invoke()
                    }
                }
            })
            disableOverScroll(rv)
        }
        showItems()
    }

    override fun onDestroyView() {
        placeholder?.stopAnimation()
        recyclerView = null
        placeholder = null
        emptyView = null
        adapter = null
        super.onDestroyView()
    }

    /**
     * Items that are not achievements are skipped. On the achieved tab the page is added to the
     * pages already shown, leaving out achievements already there.
     */
    fun updateItems(items: List<Any>) {
        val page = items.filterIsInstance<Achievement>()
        achievements = if (isAchieved) ((achievements ?: emptyList()) + page).distinct() else page
        isLoadingMore = false
        showItems()
    }

    /** Drops the shown list, so the tab starts again from its first page. */
    fun showPlaceholder() {
        achievements = null
        isLoadingMore = false
        showItems()
    }

    private fun showItems() {
        val listAdapter = adapter ?: return
        val current = achievements
        val loading = current == null
        recyclerView?.visibility = if (loading) View.GONE else View.VISIBLE
        placeholder?.visibility = if (loading) View.VISIBLE else View.GONE
        emptyView?.visibility = if (current?.isEmpty() == true) View.VISIBLE else View.GONE
        if (loading) placeholder?.startAnimation() else placeholder?.stopAnimation()

        val newItems = toUiItems(current ?: emptyList())
        val diff = DiffUtil.calculateDiff(ClientInfoDiffCallback(listAdapter.items ?: emptyList(), newItems))
        listAdapter.items = newItems
        diff.dispatchUpdatesTo(listAdapter)
    }

    /** On the achieved tab a header row comes before the first achievement of each day. */
    private fun toUiItems(list: List<Achievement>): List<UiAchievement> {
        val result = ArrayList<UiAchievement>()
        var lastDay: Calendar? = null
        for (achievement in list) {
            val calendar = parseDate(achievement.datetime)
            if (isAchieved && (result.isEmpty() || !sameDay(lastDay, calendar))) {
                result.add(toUi(achievement, calendar, AchievementListAdapter.ViewType.HEADER))
            }
            lastDay = calendar
            result.add(toUi(achievement, calendar, AchievementListAdapter.ViewType.CONTENT))
        }
        return result
    }

    private fun toUi(a: Achievement, calendar: Calendar?, viewType: AchievementListAdapter.ViewType) =
        UiAchievement(a.achievementTypeId, a.description, a.parentAchievementTypeId, a.parentAchievementDescription, a.maxPoints,
            a.points, a.isCompleted, a.prizeDescription, a.datetime, a.id, a.isBlocked, calendar, viewType)

    private fun sameDay(first: Calendar?, second: Calendar?): Boolean {
        if (first == null || second == null) return first == second
        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR) &&
                first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR)
    }

    private fun parseDate(value: String?): Calendar? {
        if (value.isNullOrEmpty()) return null
        return try {
            val date = SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US).parse(value) ?: return null
            Calendar.getInstance().apply { time = date }
        } catch (e: ParseException) {
            null
        }
    }
}
