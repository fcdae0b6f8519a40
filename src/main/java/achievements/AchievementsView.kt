/*
 * Builds a two-tab pager screen by inflating a layout with a TabLayout and a
 * SmoothScrollableViewPager and then filling both through the MainPagerView calls.
 * setupPagerAdapter creates the TitledFragmentPagerAdapter on its first call, links the tabs to
 * the pager and gives each tab a custom view with a title and a counter. updateTabs swaps pages
 * inside the existing adapter and rebuilds the tab views. Both end in setPageChange, which
 * restyles the title and counter views that setupTab caches, so it changes nothing until setupTab
 * has run. bindTopBar configures the shared TopBarView on its own.
 */
package achievements

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import app.map.descriptor.ButtonStyle
import app.ui.base.BaseCustomView
import app.ui.base2.Callback
import com.google.android.material.tabs.TabLayout
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.view.view.SmoothScrollableViewPager
import com.zenrenix.obsavan.view.view.main_menu.TopBarView
import pager.TitledFragmentPagerAdapter
import achievements2.AchievementListFragment
import androidx.core.content.ContextCompat

class AchievementsView(
    context: Context,
) : BaseCustomView(context), MainPagerView {

    /**
     * Stay null until findViews runs from init, so every later use goes through a safe call.
     */
    private var tabLayout: TabLayout? = null
    private var viewPager: SmoothScrollableViewPager? = null
    private var adapter: TitledFragmentPagerAdapter? = null

    /**
     * Cached by setupTab each time tab views are rebuilt and read only by setPageChange to apply
     * selected or unselected styling.
     */
    private var firstCounter: TextView? = null
    private var secondCounter: TextView? = null
    private var firstTitle: TextView? = null
    private var secondTitle: TextView? = null

    init {
        initViews()
    }

    private fun initViews() {
        // Inflated with attachToRoot false and then added by addView, so the layout root becomes
        // this view's single child.
        LayoutInflater.from(context).inflate(
            R.layout.layout_achievement_screen_view,
            this,
            false
        )
            .also(this::addView)

        // Must follow inflation, because the tab and pager ids exist only inside the inflated
        // layout.
        findViews()

        // Runs after findViews, since viewPager is still null before it.
        disableOverScroll(viewPager)
    }

    private fun findViews() {
        tabLayout = findViewById(R.id.new_achievement_list_tabs)
        viewPager = findViewById(R.id.new_achievement_list_pager)
    }

    override fun bindTopBar(topBarView: TopBarView, callback: Callback?) {
        topBarView.apply {
            setShouldShowTitle(true)
            title = topBarView.context.getString(R.string.achievements_view_title)
            configureTitleView()

            // The same WHITE style is applied to both the bar background and the back button
            // background.
            ButtonStyle.WHITE.let {
                backgroundType = it
                setBackBackgroundType(it)
            }

            // The clicked view is ignored; a null callback makes the click do nothing.
            setClickListener { invokeCallback(callback, it) }
            setBackButtonFlags(true, false)
            showAlert()
        }
    }

    override fun showAlert() {

    }

    override fun setupPagerAdapter(
        position: Int,
        titles: List<*>,
        dataSet: HashMap<*, *>,
        l: ViewPager.OnPageChangeListener?,
        fragmentManager: FragmentManager,
        firstTabCounter: Int
    ) {
        // Only the first call builds the adapter, so titles and dataSet passed to later calls are
        // not used for it.
        if (adapter == null)
            // Titles become strings through toString, and dataSet is cast unchecked to Int keys
            // with AchievementListFragment values.
            adapter = TitledFragmentPagerAdapter(
                titles.map { it.toString() as CharSequence }.toMutableList(),
                dataSet as HashMap<Int, AchievementListFragment>,
                fragmentManager
            )

        viewPager?.adapter = adapter
        // setupWithViewPager creates the tabs from the adapter, which is why the custom tab views
        // are set only after this line.
        tabLayout?.setupWithViewPager(viewPager)

        // A null listener is skipped; each call with a listener adds it to the pager.
        l?.also { viewPager?.addOnPageChangeListener(it) }

        viewPager?.currentItem = position

        // Needs at least two titles; the first tab shows firstTabCounter, while the second gets 0
        // and hides its counter in setupTab.
        setupTab(0, titles[0].toString(), firstTabCounter)
        setupTab(1, titles[1].toString(), 0)

        // Selection styling is applied for the requested position; positions other than 0 or 1
        // leave all styling as it was.
        setPageChange(position)
    }

    override fun updateTabs(
        position: Int,
        fragments: List<*>,
        titles: List<*>,
        tabsCount: Int
    ) {
        // Null entries are dropped before the adapter replaces its pages.
        adapter?.updatePage(position, fragments.filterNotNull())

        // The first tab's counter shows tabsCount, and the second stays hidden with 0.
        setupTab(0, titles[0].toString(), tabsCount)
        setupTab(1, titles[1].toString(), 0)

        setPageChange(position)
    }

    /**
     * An index with no tab makes getTabAt return null and the whole body is skipped. For example,
     * setupTab(0, "All", 5) shows "All" with a visible "5" and caches both views as firstTitle and
     * firstCounter.
     */
    private fun setupTab(position: Int, title: String, counter: Int) {
        tabLayout?.getTabAt(position)?.let { tab ->
            // The tab keeps an earlier custom view as a child unless it is cleared first.
            tab.setCustomView(null)
            // Each call inflates a fresh custom view, so views cached by an earlier call stop
            // being the displayed ones.
            tab.setCustomView(R.layout.layout_news_cutsom_tab_with_counter)

            val textView: TextView? = tab.customView?.findViewById<TextView>(R.id.tab_title)
            val counterView: TextView? =
                tab.customView?.findViewById<TextView>(R.id.order_counter)

            textView?.text = title
            counterView?.text = counter.toString()

            // Only indices 0 and 1 cache their views; any other index still gets a custom view but
            // setPageChange never restyles it.
            when (position) {
                0 -> {
                    counterView?.visibility = View.VISIBLE

                    firstTitle = textView
                    firstCounter = counterView
                }

                1 -> {
                    counterView?.visibility = View.GONE

                    secondTitle = textView
                    secondCounter = counterView
                }
            }
        }
    }

    /**
     * For position 1, the second title turns bold in the accent color, the first turns normal in
     * custom_tab_color, and the selected counter background moves to the second counter.
     */
    override fun setPageChange(position: Int) {
        when (position) {
            0 -> {
                firstTitle?.setTypeface(null, Typeface.BOLD)
                firstTitle?.setTextColor(ContextCompat.getColor(context, R.color.accent))
                secondTitle?.setTypeface(null, Typeface.NORMAL)
                secondTitle?.setTextColor(ContextCompat.getColor(context, R.color.custom_tab_color))
                firstCounter?.setBackgroundResource(R.drawable.orders_count_background)
                secondCounter?.setBackgroundResource(R.drawable.orders_count_background_unselected)
            }

            1 -> {
                firstTitle?.setTypeface(null, Typeface.NORMAL)
                firstTitle?.setTextColor(ContextCompat.getColor(context, R.color.custom_tab_color))
                secondTitle?.setTypeface(null, Typeface.BOLD)
                secondTitle?.setTextColor(ContextCompat.getColor(context, R.color.accent))
                secondCounter?.setBackgroundResource(R.drawable.orders_count_background)
                firstCounter?.setBackgroundResource(R.drawable.orders_count_background_unselected)
            }
        }
    }

    private fun invokeCallback(callback: Callback?, view: View) {
        callback?.call()
    }
}
