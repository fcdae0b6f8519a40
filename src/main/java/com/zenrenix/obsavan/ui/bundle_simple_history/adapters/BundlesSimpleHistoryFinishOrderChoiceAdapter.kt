/*
 * Displays a row of choice items in a RecyclerView, each with a tinted icon and a title taken from
 * either a string resource or a plain string. The item's selected flag switches both colours to
 * the accent colour. Assigning items recomputes a horizontal gap from the screen width. In compact
 * layout that gap is bound as a right margin on every item except the last. The context is
 * injected in init, before items can be assigned, because the spacing and colour code dereference
 * it with !!.
 */
package com.zenrenix.obsavan.ui.bundle_simple_history.adapters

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
import adapters.BaseAdapter

class BundlesSimpleHistoryFinishOrderChoiceAdapter : BaseAdapter<RecyclerView.ViewHolder>() {

    /**
     * An item carries either a string resource title or a plain string title, never both. NO_RES
     * marks the plain-string variant, and selected may be flipped after construction to change the
     * colours at the next bind.
     */
    @Keep
    class ChoiceItem {
        val icon: Int
        val title: Int
        val titleStr: String?
        var selected: Boolean = false

        constructor(icon: Int, title: Int) {
            this.icon = icon
            this.title = title
            this.titleStr = null
        }

        /**
         * Setting title to NO_RES makes bindItem skip the resource branch and use titleStr.
         */
        constructor(icon: Int, title: String?) {
            this.icon = icon
            this.title = NO_RES
            this.titleStr = title
        }

        companion object {
            const val NO_RES = -1
        }
    }

    /**
     * Filled by injectDependencies during init. If injection leaves it null, updateItemSpacing and
     * bindItem throw on context!!.
     */
    @Inject
    @JvmField
    var context: Context? = null
    /**
     * Each assignment recomputes itemSpacing. The setter does not rebind rows, so rows already
     * bound keep their old margins until they are bound again.
     */
    var items: List<ChoiceItem>? = null
        set(value) {
            field = value
            updateItemSpacing()
        }

    /**
     * The right margin in pixels. It keeps its previous value when the list size is neither 4 nor
     * 8, and it starts at 0, which makes applyRightMargin do nothing.
     */
    private var itemSpacing: Int = 0
    private var compactLayout: Boolean = false

    init {
        injectDependencies()
    }

    fun setCompactLayout(compactLayout: Boolean) {
        this.compactLayout = compactLayout
    }

    override fun getItemCount(): Int = items?.size ?: 0

    /**
     * Example with a 4-item list: screen 1080, small margin 16 and item width 200 give viewWidth
     * 1048. That leaves (1048 - 800) / 3 = 82 px for each of the three gaps, truncated by integer
     * division. An 8-item list uses the normal margin instead, and a null list leaves the spacing
     * unchanged.
     */
    fun updateItemSpacing() {
        val marginSmall = context!!.resources.getDimension(R.dimen.small_margin).toInt()
        val viewWidth = ScreenUtils.getScreenWidth() - marginSmall * 2
        val itemWidth = context!!.resources.getDimension(R.dimen.answer_item_width).toInt()
        val marginNormal = context!!.resources.getDimension(R.dimen.normal_margin).toInt()
        when (items?.size) {
            4 -> itemSpacing = (viewWidth - itemWidth * 4) / 3
            8 -> itemSpacing = marginNormal
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindChoiceItem(holder as ChoiceViewHolder, position)
    }

    /**
     * When items is null nothing is bound. Otherwise position must index into the current list.
     */
    fun bindChoiceItem(holder: ChoiceViewHolder, position: Int) {
        items?.let { holder.bindItem(it[position], position) }
    }

    /**
     * Inflated with attachToRoot false so the RecyclerView attaches the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChoiceViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_choice, parent, false)
        return ChoiceViewHolder(view)
    }

    private fun injectDependencies() {
        ObsavanApplication.getInstance().injector.component.injectBundlesSimpleHistoryFinishOrderChoiceAdapter(this)
    }

    inner class ChoiceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val rootLayout: LinearLayout = itemView.findViewById(R.id.root)
        private val iconView: ImageView = itemView.findViewById(R.id.icon)
        private val titleView: TextView = itemView.findViewById(R.id.choice)

        fun bindItem(item: ChoiceItem, position: Int) {
            when {
                item.title != ChoiceItem.NO_RES -> titleView.setText(item.title)
                item.titleStr != null -> {
                    val titleStr = item.titleStr
                    // Escaped "\n" sequences in the title are turned into real line breaks
                    if (titleStr.contains("\\n")) {
                        // The title is assigned only when the line.separator property is non-null.
                        System.getProperty("line.separator")?.let {
                            titleView.text = titleStr.replace("\\n", it)
                        }
                    } else {
                        titleView.text = titleStr
                    }
                }
            }

            // The same colour resource drives both the text colour and the icon tint.
            titleView.setTextColor(ContextCompat.getColor(context!!, resolveIconColor(item)))
            iconView.setImageDrawable(
                BitmapUtils.getTintedDrawable(
                    context, item.icon,
                    resolveIconColor(item)
                )
            )

            // Click handling is passed to BaseAdapter's onItemClick with the row's root layout and
            // its position.
            onItemClick(rootLayout, position)

            // A recycled row may still carry a margin from an earlier position. Each bind
            // therefore sets the margin explicitly: the spacing for non-last rows in compact mode,
            // and zero for the last row or in non-compact mode.
            items?.let {
                if (position < it.size - 1) {
                    if (compactLayout) applyRightMargin(rootLayout) else clearRightMargin(
                        rootLayout
                    )
                } else {
                    clearRightMargin(rootLayout)
                }
            }
        }

        fun resolveIconColor(item: ChoiceItem): Int {
            return if (item.selected) R.color.accent else R.color.finish_order_choice_icon_color
        }

        fun clearRightMargin(view: View?) {
            view?.apply {
                // The cast holds for RecyclerView.LayoutParams, which extends MarginLayoutParams.
                // Reassigning layoutParams requests a new layout.
                val param = layoutParams as ViewGroup.MarginLayoutParams
                param.rightMargin = 0
                layoutParams = param
            }
        }

        fun applyRightMargin(view: View?) {
            view?.apply {
                // Only a positive spacing is applied. A zero or negative value, such as items too
                // wide for the screen, leaves the existing margin in place.
                if (itemSpacing > 0) {
                    val param = layoutParams as ViewGroup.MarginLayoutParams
                    param.rightMargin = itemSpacing
                    layoutParams = param
                }
            }
        }
    }
}
