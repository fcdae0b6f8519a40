/*
 * Feeds a RecyclerView with poll questions built from PollItem entries. getItemViewType classifies
 * each item as a variant, an attribute by the kind of its value, a delimiter, or NONE, and returns
 * that ItemType's ordinal. onCreateViewHolder decodes the ordinal into a matching question view,
 * and ItemViewHolder.bind copies the item's variant or attribute into it and calls showAlert.
 * timeProvider should be set before rows are created, since it reaches the date views only at
 * creation.
 */
package ui.requirements

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.ordertime.OrderTimeManager
import app.questions.BaseQuestionView
import app.questions.DateQuestionView
import app.questions.DateTimeQuestionView
import app.questions.DelimiterQuestionView
import app.questions.EnumQuestionView
import app.questions.LogicalQuestionView
import app.questions.NumListQuestionView
import app.questions.NumQuestionView
import app.questions.StringQuestionView
import app.questions.VariantQuestionView
import polls.PollItem
import polls.PollItem.ItemType
import adapters.BaseAdapter

class RequirementsAdapter(val context: Context) : BaseAdapter<RecyclerView.ViewHolder>() {
    /**
     * A null list counts as empty, so getItemCount returns 0.
     */
    var items: List<PollItem>? = null
    var timeProvider: OrderTimeManager? = null

    override fun getItemCount(): Int {
        return if (items == null) {
            0
        } else {
            items!!.size
        }
    }

    /**
     * The returned ordinal is decoded by ItemType.fromOrdinal in onCreateViewHolder, so both sides
     * rely on the same enum order. The checks run in a fixed order: an item that is both a variant
     * and an attribute gets VARIANT.
     */
    override fun getItemViewType(position: Int): Int {
        items.run {
            if (this == null || isEmpty()) {
                return ItemType.NONE.ordinal
            }

            val item = get(position)

            if (item.isVariant) {
                return ItemType.VARIANT.ordinal
            } else if (item.isAttribute) {
                item.attribute.run {
                    // An attribute that is missing or has no value becomes NONE, which later
                    // produces an empty plain View.
                    if (this == null || value == null) {
                        return ItemType.NONE.ordinal
                    }

                    value.run {
                        // The first matching value kind wins; a value that is both logical and
                        // string gets ATTRIBUTE_BOLL.
                        return when {
                            isLogicalValue -> ItemType.ATTRIBUTE_BOLL.ordinal
                            isStringValue -> ItemType.ATTRIBUTE_STR.ordinal
                            isNumberValue -> ItemType.ATTRIBUTE_NUM.ordinal
                            isNumberListValue -> ItemType.ATTRIBUTE_NUM_LIST.ordinal
                            isEnumValue -> ItemType.ATTRIBUTE_ENUM.ordinal
                            isDateValue -> ItemType.ATTRIBUTE_DATE.ordinal
                            isDateTimeValue -> ItemType.ATTRIBUTE_DATE_TIME.ordinal
                            else -> ItemType.NONE.ordinal
                        }
                    }
                }
            } else if (item.isDelimiter) {
                return ItemType.DELIMITER.ordinal
            }

            return ItemType.NONE.ordinal
        }
    }

    fun bindItem(holder: ItemViewHolder, position: Int) {
        // A null or empty list skips binding; bind itself checks that the position is in range.
        items.run {
            if (this == null || isEmpty()) {
                return
            }

            holder.bind(position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val type = ItemType.fromOrdinal(viewType)
        var view: View? = null

        type.run {
            // NONE and any other type without a question view fall to a bare View, so a holder can
            // always be built.
            when (this) {
                ItemType.VARIANT -> view = VariantQuestionView(context)
                ItemType.ATTRIBUTE_BOLL -> view = LogicalQuestionView(context)
                ItemType.ATTRIBUTE_STR -> view = StringQuestionView(context)
                ItemType.ATTRIBUTE_NUM -> view = NumQuestionView(context)
                ItemType.ATTRIBUTE_NUM_LIST -> view = NumListQuestionView(context)
                ItemType.ATTRIBUTE_ENUM -> view = EnumQuestionView(context)
                ItemType.ATTRIBUTE_DATE -> {
                    view = DateQuestionView(context)

                    // The provider is copied once at creation, so replacing the adapter's
                    // timeProvider later does not reach date views that already exist.
                    view.run {
                        this.timeProvider = this@RequirementsAdapter.timeProvider
                    }
                }
                ItemType.ATTRIBUTE_DATE_TIME -> {
                    view = DateTimeQuestionView(context)

                    view.run {
                        this.timeProvider = this@RequirementsAdapter.timeProvider
                    }
                }
                ItemType.DELIMITER -> view = DelimiterQuestionView(context)
                else -> view = View(context)
            }
        }

        view.run {
            // Every row spans the list's width and takes the height of its own content.
            this!!.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        return ItemViewHolder(view!!)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Every holder comes from onCreateViewHolder, which always returns an ItemViewHolder, so
        // the cast holds.
        bindItem(holder as ItemViewHolder, position)
    }

    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(position: Int) {
            items.run {
                // An out-of-range position skips copying data, but the click wiring below still
                // runs for that position.
                if (this != null && items!!.isNotEmpty() && position >= 0 && position < size) {
                    val pollItem = get(position)

                    if (pollItem.isVariant) {
                        // Data is copied only when the row's view class matches the item kind.
                        // Example: a variant item bound to a recycled plain View is left unfilled.
                        if (itemView is VariantQuestionView) {
                            (itemView as VariantQuestionView).run {
                                this.variant = pollItem.variant
                                this.showAlert()
                            }
                        }
                    } else if (pollItem.isAttribute) {
                        if (itemView is BaseQuestionView) {
                            (itemView as BaseQuestionView).run {
                                this.attribute = pollItem.attribute
                                this.showAlert()
                            }
                        }
                    }
                }
            }

            // Click handling is wired on every bind, whether or not data was copied, and passes
            // the current position along with the view's clickable element.
            if (itemView is BaseQuestionView) {
                (itemView as BaseQuestionView).run {
                    onItemClick(getClickable(), position)
                }
            } else if (itemView is VariantQuestionView) {
                (itemView as VariantQuestionView).run {
                    onItemClick(getClickable(), position)
                }
            }
        }
    }

}
