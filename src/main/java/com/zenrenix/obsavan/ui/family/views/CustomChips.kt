/*
 * Renders the Chip values in list as item views inside the container from custom_chips_view and
 * colours each one by its checked flag. Taps go to one registered listener. Callers set list and
 * then call showAlert or setSelectedChip, both of which rebuild every view from list. A tap only
 * reports the chip's index, so checked flags change only through setSelectedChip.
 */
package com.zenrenix.obsavan.ui.family.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.ui.base.BaseCustomView
import com.zenrenix.obsavan.R

class CustomChips(context: Context, attrs: AttributeSet?) : BaseCustomView(context, attrs) {

    lateinit var rootView: LinearLayout

    var list: List<Chip>? = null

    private var listener: ChipSelectedListener? = null

    init {
        inflateView()
    }

    private fun inflateView() {
        LayoutInflater.from(context).inflate(R.layout.custom_chips_view, this, true)
        bindViews()
    }

    private fun bindViews() {
        rootView = findViewById(R.id.root_view)
    }

    override fun showAlert() {
        // Clearing first makes every call a full rebuild, so repeated calls never duplicate chips.
        // A null list leaves the container empty.
        rootView.removeAllViews()
        list?.let { chips ->
            chips.forEach { chip ->
                val chipView = createChipView()
                // Chips whose inflated item view is not a TextView are skipped and never added.
                if (chipView is TextView) {
                    chipView.text = chip.name
                    chipView.tag = chip.index
                    chipView.setBackgroundResource(if (chip.checked) R.drawable.chip_selected_background else R.drawable.chip_unselected_background)
                    if (chip.checked)
                        chipView.setTextColor(ContextCompat.getColor(context, R.color.accent_button_text_color))
                    else
                        chipView.setTextColor(ContextCompat.getColor(context, R.color.chips_unchecked_color))
                    chipView.setOnClickListener { view ->
                        onChipClicked(
                            this,
                            chip,
                            view
                        )
                    }
                    rootView.addView(chipView)
                }
            }
        }
    }

    private fun onChipClicked(chipsView: CustomChips, item: Chip, view: View?) {
        // Only the chip's own index field is passed on. No checked flag changes and nothing is
        // redrawn here.
        listener?.onChipSelected(item.index)
    }

    @Suppress("unused")
    fun getSelectedChip(): Int {
        // Returns the index of the first checked chip, or 0 when list is null or nothing is
        // checked. So 0 also matches a real chip whose index is 0.
        list?.forEach { chip -> if (chip.checked) return chip.index }
        return 0
    }

    @Suppress("unused")
    fun createChipView(): View {
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        return layoutInflater.inflate(R.layout.custom_chips_item_view, null)
    }

    @Suppress("unused")
    fun setListener(listener: ChipSelectedListener) {
        this.listener = listener
    }

    @Suppress("unused")
    fun setSelectedChip(chip: Int) {
        // Matches by list position, not by Chip.index. With chips whose index values are 10, 20
        // and 30, setSelectedChip(1) checks the chip with index 20. A position outside the list
        // unchecks every chip.
        list?.forEachIndexed { index, element -> element.checked = index == chip }
        showAlert()
    }

    interface ChipSelectedListener {
        fun onChipSelected(chip: Int)
    }

    data class Chip(val name: String, val index: Int, var checked: Boolean)

    companion object
}
