/*
 * Abstract fragment holding an AddressType filter, NONE by default, and a position-change hook.
 */
package ui.addresses

import com.zenrenix.obsavan.view.fragments.base.BaseFragment
import filters.AddressType

abstract class AddressTypeFragment : BaseFragment() {
    abstract fun onPositionChanged(position: Int)

    var type = AddressType.NONE
}
