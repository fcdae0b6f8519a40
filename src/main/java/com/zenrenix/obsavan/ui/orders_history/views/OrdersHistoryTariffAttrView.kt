/*
 * Shows a history order's crew group and its list of requirements as two sections, and fills them
 * only when the item reports isFinished(). The caller sets historyItem and then calls showAlert,
 * which runs updateCrewGroup, then updateRequirements, then hideIfEmpty. That order matters
 * because hideIfEmpty reads the visibilities the two update steps have just set. Both update steps
 * dereference historyItem with !!, so showAlert throws when the item is null. The constructor
 * inflates the layout, and bindViews stores its two child views in the lateinit fields before
 * anything else can use them.
 */
package com.zenrenix.obsavan.ui.orders_history.views

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.ui.base.BaseCustomView
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.crew_types_provider.models.FakeCrewType
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.obsavan.view.view.EllipsizedTextView
import history.provider.OrdersHistoryManager

class OrdersHistoryTariffAttrView(
    context: Context,
    attrs: AttributeSet?
) : BaseCustomView(context, attrs) {

    lateinit var crewGroupTextView: TextView
    lateinit var requirementsListLayout: LinearLayout

    /**
     * Item rendered by showAlert. It must be non-null before showAlert runs, and for a fake crew
     * type its historyItemDetails must also be non-null.
     */
    var historyItem: OrdersHistoryItem? = null

    init { inflateLayout() }

    private fun updateCrewGroup() {
        with (historyItem!!) {
            // Unfinished items, and finished items without a crew group, clear the text and
            // collapse the row, so text from an earlier item does not stay on screen.
            if (isFinished()) {
                crewGroup?.let { group ->
                    if (group !is FakeCrewType) {
                        crewGroupTextView.visibility = View.VISIBLE
                        crewGroupTextView.text = group.name
                    }
                    else {
                        // For a fake crew type the text is looked up by the order's crew group id
                        val statusText = OrdersHistoryManager.getInstance().getStatusText(historyItemDetails!!.crewGroupId)
                        // A null or empty status text collapses the row. The text is still
                        // assigned, so an empty string leaves the row GONE with empty text.
                        crewGroupTextView.visibility =
                            if (!TextUtils.isEmpty(statusText)) View.VISIBLE else View.GONE
                        crewGroupTextView.text = statusText
                    }
                } ?: let {
                    crewGroupTextView.text = null
                    crewGroupTextView.visibility = View.GONE
                }
            } else {
                crewGroupTextView.text = null
                crewGroupTextView.visibility = View.GONE
            }
        }
    }

    private fun updateRequirements() {
        with (historyItem!!) {
            if (isFinished()) {
                requirementsList?.let { requirements ->
                    requirementsListLayout.removeAllViews()
                    val ctx: Context? = context
                    if (requirements.isNotEmpty()) {
                        for (r in requirements) {
                            // Each requirement string becomes its own row: full width, small text
                            // size given in pixels, at most two lines ending in an ellipsis, and
                            // 65% opacity.
                            val textView = EllipsizedTextView(context).apply {
                                if (ctx != null) {
                                    layoutParams = ViewGroup.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT
                                    )
                                    typeface = Typeface.create("sans-serif", Typeface.NORMAL)
                                    setTextColor(
                                        ContextCompat.getColor(
                                            ctx,
                                            R.color.order_history_text_color
                                        )
                                    )
                                    setTextSize(
                                        TypedValue.COMPLEX_UNIT_PX,
                                        resources.getDimension(R.dimen.small_text_size)
                                    )
                                    maxLines = 2
                                    alpha = 0.65f
                                    ellipsize = TextUtils.TruncateAt.END
                                }
                                text = r
                            }
                            requirementsListLayout.addView(textView)
                        }
                        requirementsListLayout.visibility = View.VISIBLE
                    }
                    else {
                        // An empty list collapses the container. With three requirements, the
                        // container would hold three rows and be shown.
                        requirementsListLayout.visibility = View.GONE
                    }
                } ?: let {
                    requirementsListLayout.removeAllViews()
                    requirementsListLayout.visibility = View.GONE
                }
            } else {
                requirementsListLayout.removeAllViews()
                requirementsListLayout.visibility = View.GONE
            }
        }
    }

    private fun inflateLayout() {

        LayoutInflater
            .from(context)
            .inflate(R.layout.orders_history_attr_view, this, true)

        bindViews()
    }

    private fun bindViews() {
        crewGroupTextView = findViewById(R.id.order_history_tariff)
        requirementsListLayout = findViewById(R.id.order_history_requirements)
    }

    /**
     * Collapses the whole view only when both sections are GONE. If either section is visible, the
     * view's own visibility is left as it is.
     */
    private fun hideIfEmpty() {
        if (crewGroupTextView.visibility == View.GONE && requirementsListLayout.visibility == View.GONE)
            visibility = View.GONE
    }

    override fun showAlert() {
        with (historyItem) {
            updateCrewGroup()
            updateRequirements()
            hideIfEmpty()
        }
    }
}
