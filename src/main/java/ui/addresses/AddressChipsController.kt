/*
 * Drives a row of three filter chips for an address screen. showChips fills the chips with the
 * current selection and listens for taps. Each tap is handled 100 ms later on the main thread,
 * where it stores the selection, calls onFilterSelected and rebuilds the list so that only the
 * tapped chip is marked. onPositionChanged moves the chip selection when the position changes
 * elsewhere.
 */
package ui.addresses

import android.os.Handler
import android.os.Looper
import android.view.View
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.ui.family.views.CustomChips
import java.util.Collections

abstract class AddressChipsController : AddressTypeFragment() {
   var chips: CustomChips? = null
   /**
    * Index of the active chip, from 0 to 2; any other tapped position is stored as 0.
    */
   var selectedChip: Int = 0
   var onFilterSelected: ((Int) -> Unit)? = null

   override fun onPositionChanged(position: Int) {
      chips?.setSelectedChip(position)
   }

   fun showChips() {
      chips?.let { chips ->
         chips.setVisibility(View.VISIBLE)
         chips.list = buildChipList(this.chips!!.getSelectedChip())
         chips.setListener(object : CustomChips.ChipSelectedListener {
            override fun onChipSelected(position: Int) {
               Handler(Looper.getMainLooper()).postDelayed({
                  selectedChip = when (position) {
                     0 -> 0
                     1 -> 1
                     2 -> 2
                     else -> 0
                  }

                  // The callback gets the raw position, even when it was stored as 0.
                  onFilterSelected?.invoke(position)
                  refreshChips(position)
               }, 100)
            }
         })
         chips.showAlert()
      }
   }

   fun refreshChips(position: Int) {
      chips?.list = buildChipList(position)
      chips?.showAlert()
      chips?.getSelectedChip()
   }

   /**
    * Each chip carries its label, its index and whether that index equals selected, e.g. selected
    * = 1 marks only the second chip, and a value outside 0..2 marks none.
    */
   private fun buildChipList(selected: Int): List<CustomChips.Chip> {
      return Collections.unmodifiableList(object : ArrayList<CustomChips.Chip>() {
         init {
            add(
               CustomChips.Chip(
                  this@AddressChipsController.getResources().getString(R.string.new_addresses_filters_checking),
                  0,
                  selected == 0
               )
            )

            add(
               CustomChips.Chip(
                  this@AddressChipsController.getResources().getString(R.string.new_addresses_filters_success),
                  1,
                  selected == 1
               )
            )

            add(
               CustomChips.Chip(
                  this@AddressChipsController.getResources().getString(R.string.new_addresses_filters_canceled),
                  2,
                  selected == 2
               )
            )
         }
      })
   }

   companion object
}
