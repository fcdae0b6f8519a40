/*
 * Serves a fixed map of BundleSelectFragment pages keyed by position and titled from titles. The
 * page count is the map size, so keys are expected to run from 0 to size minus one. A missing key
 * yields a fresh create(-1) fragment. The handler and crew updates fan out to each fragment
 * present in the map.
 */
package ui.crews

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import app.bundle.select.BundleSelectFragment
import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo
import io.reactivex.rxjava3.disposables.CompositeDisposable

class CrewPagerAdapter(val titles: List<CharSequence>,
                       private val fragments: HashMap<Int, BundleSelectFragment>,
                       fragmentManager: FragmentManager)
    // behavior 1: only the current fragment is resumed
    : FragmentStatePagerAdapter(fragmentManager, 1) {
    override fun getCount() = fragments.size

    override fun getPageTitle(position: Int) = titles[position]

    override fun getItem(position: Int) = fragments[position] ?: BundleSelectFragment.create(-1)

    fun setCrewSelectHandler(crewSelectHandler: (Int, CrewInfo) -> Unit) =
            (0 until fragments.size)
                    .forEach { fragments[it]?.setCrewSelectHandler { index, crew -> crewSelectHandler(index, crew as CrewInfo) } }

    fun updateCrews(sortedItems: HashMap<Int, List<CrewInfo>>?, multiFunctionCaption: CompositeDisposable?) =
            (0 until fragments.size)
                    .forEach {
                        fragments[it]?.run {
                            // A null map puts every page into placeholder mode, while a map
                            // lacking a page's key passes a null list to setItems.
                            if (sortedItems != null) {
                                setItems(sortedItems[it], multiFunctionCaption)
                                setPlaceholderVisible(false)
                            } else {
                                setPlaceholderVisible(true)
                            }

                            // refresh runs in both branches, after the items and placeholder state
                            // are set.
                            refresh()
                        }
                    }
}
