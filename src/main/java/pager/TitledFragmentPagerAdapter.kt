/*
 * Shows achievement list fragments in a pager whose tabs use the titles list, read by page
 * position. Pages come from a map of fragments keyed by position. updatePage refreshes the current
 * page and puts a placeholder on each other page.
 */
package pager

import achievements2.AchievementListFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

/**
 * Адаптер для страниц с заголовками
 */
class TitledFragmentPagerAdapter(
    private val titles: MutableList<CharSequence>,
    private val fragments: HashMap<Int, AchievementListFragment>,
    fragmentManager: FragmentManager
) :
    FragmentStatePagerAdapter(
        fragmentManager,
        // в состоянии RESUMED только текущий фрагмент
        1
    ) {

    /**
     * Возвращает заголовок страницы в табах
     */
    override fun getPageTitle(position: Int): CharSequence? {
        // titles must have at least getCount() entries, or this throws for the last positions.
        return titles[position]
    }

    /**
     * Возвращает кол-во страниц
     */
    override fun getCount(): Int {
        return fragments.size
    }

    /**
     * Возвращает фрагмент для страницы
     */
    override fun getItem(position: Int): AchievementListFragment {
        // A position with no entry in the map gets a new fragment that is not added to the map, so
        // updatePage never reaches it.
        return fragments[position] ?: AchievementListFragment.newInstance(null, false)
    }

    /**
     * Обновляет страницу
     */
    fun updatePage(currentPagerItem: Int, currentItems: List<Any>) {
        // index is the entry's place in the map's iteration order, not its key; the current page
        // is found by that place.
        fragments.toList().forEachIndexed { index, entry ->
            if (currentPagerItem == index) {
                entry.second.updateItems(currentItems)
            } else {
                entry.second.showPlaceholder()
            }
        }
    }
}
