/*
 * Shows a row of selectable finish-order choices, each an icon above a title, in a RecyclerView.
 * Assigning `items` recomputes the horizontal gap between cells from screen and dimension sizes.
 * Each bind then tints the icon and text by the item's `selected` flag and sets or clears the
 * cell's right margin from that gap. `context` is filled by injection in `init`, so it is set
 * before `items` can be assigned.
 */
package com.zenrenix.obsavan.ui.orders_history.adapters

import adapters.BaseAdapter
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.Keep
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.ObsavanApplication
import com.zenrenix.obsavan.utils.BitmapUtils
import com.zenrenix.obsavan.utils.ScreenUtils
import javax.inject.Inject

class FinishOrderChoiceAdapter: BaseAdapter<RecyclerView.ViewHolder>() {
    @Keep
    class ChoiceItem {

        val icon: Int
        val title: Int
        val titleStr: String?
        var selected: Boolean = false

        constructor(icon: Int, title: Int) {
            this.icon = icon
            this.title = title
            titleStr = null
        }

        /**
         * Marks `title` as `NO_RES` so that `bind` falls through to `titleStr`.
         */
        constructor(icon: Int, title: String?) {
            this.icon = icon
            this.title = NO_RES
            titleStr = title
        }

        companion object {
            const val NO_RES = -1
        }
    }

    @Inject var context: Context? = null

    private var spacing = 0
    private var rightMarginEnabled = false

    /**
     * Every assignment reruns `updateSpacing`, so a new list also gets its spacing.
     */
    var items: List<ChoiceItem>? = null
        set(value) {
            field = value
            updateSpacing()
        }

    init {
        injectDependencies()
    }

    /**
     * The usable width is the screen width minus a small margin on each side. For example, with a
     * 360 px screen, an 8 px margin and 80 px items, four items leave (344 - 320) / 3 = 8 px per
     * gap. With eight items the gap is the normal margin. Any other count keeps the previous
     * `spacing`, which starts at 0.
     */
    private fun updateSpacing() {
        val margin = context!!.resources.getDimension(R.dimen.small_margin).toInt()
        val screenWidth = ScreenUtils.getScreenWidth() - margin * 2

        val itemsWidth = context!!.resources.getDimension(R.dimen.answer_item_width).toInt()
        val minSpacing = context!!.resources.getDimension(R.dimen.normal_margin).toInt()

        // Four items are spread evenly across the available width
        items?.let {
            if(it.size == 4) {
                spacing = (screenWidth - itemsWidth * 4) / 3
            }
        }

        items?.let {
            if(it.size == 8) {
                spacing = minSpacing
            }
        }
    }

    private fun injectDependencies() {
        ObsavanApplication.getInstance().injector.component.injectFinishOrderChoiceAdapter(this)
    }

    override fun getItemCount(): Int = items?.size ?: 0

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindChoice(holder as ChoiceViewHolder, position)
    }

    /**
     * Does nothing while `items` is null.
     */
    fun bindChoice(holder: ChoiceViewHolder, position: Int) {
        items?.let { holder.bind(it[position], position) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChoiceViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_choice, parent, false)
        return ChoiceViewHolder(view)
    }

    /**
     * This only stores the flag; rows already bound pick it up only when they are bound again.
     */
    fun setRightMarginEnabled(enabled: Boolean) {
        rightMarginEnabled = enabled
    }

    inner class ChoiceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val rootLayout: LinearLayout = itemView.findViewById(R.id.root)
        private val iconView: ImageView = itemView.findViewById(R.id.icon)
        private val titleView: TextView = itemView.findViewById(R.id.choice)

        private fun clearRightMargin(view: View?) {
            if (view != null) {
                val layoutParams: ViewGroup.MarginLayoutParams = view.layoutParams as ViewGroup.MarginLayoutParams
                layoutParams.rightMargin = 0
                view.layoutParams = layoutParams
            }
        }

        private fun applyRightMargin(view: View?) {
            if (view != null && spacing > 0) {
                val layoutParams: ViewGroup.MarginLayoutParams = view.layoutParams as ViewGroup.MarginLayoutParams
                layoutParams.rightMargin = spacing
                view.layoutParams = layoutParams
            }
        }

        fun bind(item: ChoiceItem, position: Int) {
            // A resource title wins over `titleStr`; if both are absent, the recycled view keeps
            // its old text.
            if (item.title != ChoiceItem.NO_RES) {
                titleView.setText(item.title)
            } else if (item.titleStr != null) {
                // Titles may carry escaped line breaks
                if(item.titleStr.contains(ENTER_STR)) {
                    // Replaces the two-character sequence backslash-n with the platform line
                    // separator.
                    System.getProperty("line.separator")?.let { titleView.text = item.titleStr.replace(ENTER_STR, it) }
                } else {
                    titleView.text = item.titleStr
                }
            }
            titleView.setTextColor(ContextCompat.getColor(context!!, getTintColorRes(item)))

            val icon = BitmapUtils.getTintedDrawable(context, item.icon, getTintColorRes(item))
            iconView.setImageDrawable(icon)

            onItemClick(rootLayout, position)

            // The right margin is reset on every bind because holders are recycled. The last cell
            // is always cleared, so no gap trails the row. A non-last cell gets `spacing` only
            // when margins are enabled and `spacing` is above 0.
            items?.let {
                if (position < it.size - 1) {
                    if (rightMarginEnabled) {
                        applyRightMargin(rootLayout)
                    } else {
                        clearRightMargin(rootLayout)
                    }
                } else {
                    clearRightMargin(rootLayout)
                }
            }
        }

        /**
         * Selected items use the accent color; the same resource tints both the title and the
         * icon.
         */
        fun getTintColorRes(item: ChoiceItem): Int {
            return if (item.selected) {
                R.color.accent 
            } else {
                R.color.finish_order_choice_icon_color
            }
        }
    }

    companion object {
        private const val ENTER_STR = "\\n"
    }
}
