/*
 * Shows a fixed set of fragments in a pager, keyed by position, with a matching list of titles,
 * and passes screen events and data on to those fragments by their type. The page count comes from
 * the fragment map's size, not from the title list. A missing fragment becomes a new blank
 * Fragment, and a missing title becomes an empty string. Map fragments get release and refresh
 * calls, list fragments get new addresses, and type fragments whose type matches get a position
 * update.
 */
package app.addresses.pager

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.zenrenix.obsavan.provider.new_addresses.models.NewAddress
import filters.AddressType
import ui.addresses.AddressListFragment
import ui.addresses.AddressMapFragment
import ui.addresses.AddressTypeFragment

class AddressTabsAdapter(
    private val titles: List<String>,
    private val fragments: Map<Int, Fragment>,
    fragmentManager: FragmentManager
) : FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getCount(): Int {
        return fragments.size
    }

    override fun getItem(position: Int): Fragment {
        // If the keys have gaps, such as keys 0 and 2 with size 2, position 1 gets a blank
        // Fragment and position 2 is never asked for.
        return fragments[position] ?: Fragment()
    }

    /**
     * Each rebuilt pager names its own fragments, so the pager shows them and not the ones an
     * earlier adapter left in the fragment manager under the same position.
     */
    override fun getItemId(position: Int): Long = System.identityHashCode(getItem(position)).toLong()

    override fun getPageTitle(position: Int): String {
        return titles.getOrNull(position)
            ?: ""
    }

    fun invalidateMapFragments() {
        fragments.entries.forEach {
            val fragment = it.value
            if (fragment is AddressMapFragment) {
                fragment.releaseMap()
            }
        }
    }

    fun resumeMapFragments() {
        fragments.entries.forEach {
            val fragment = it.value
            if (fragment is AddressMapFragment) {
                fragment.scheduleMapRefresh()
            }
        }
    }

    fun updateListFragments(addresses: List<NewAddress>?) {
        fragments.entries.forEach {
            val fragment = it.value
            if (fragment is AddressListFragment) {
                // The addresses are stored before updateViewState runs, so the view state is
                // worked out from the new list; a null list is passed on as is.
                fragment.updateAddresses(addresses)
                fragment.updateViewState()
            }
        }
    }

    fun setTypedFragmentsPosition(index: Int, order: AddressType) {
        fragments.entries.forEach {
            val fragment = it.value
            if (fragment is AddressTypeFragment) {
                // Only fragments whose type equals order are told about the change, and if several
                // match, each gets the same index.
                if (fragment.type == order) {
                    fragment.onPositionChanged(index)
                }
            }
        }
    }

}
