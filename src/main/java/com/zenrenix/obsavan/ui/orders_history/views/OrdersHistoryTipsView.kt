/*
 * Shows the tip paid for a history order, or collapses itself when there is none. showAlert first
 * uses the item's tipsAmount. If that is not positive, it searches the item's requirements for the
 * one whose id matches tipsRequirement's requirementId and uses that requirement's numberValue.
 * Both paths format the number with the pattern from PaymentManager, show the label and value, and
 * return early, so reaching the end means no positive tip was found.
 */
package com.zenrenix.obsavan.ui.orders_history.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.ui.base.BaseCustomView
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem
import app.payment.PaymentManager

class OrdersHistoryTipsView(
    context: Context,
    attrs: AttributeSet?
) : BaseCustomView(context, attrs) {

    var historyItem: OrdersHistoryItem? = null

    lateinit var tipsLabel: TextView
    lateinit var tipsValue: TextView

    init { inflateLayout() }

    private fun inflateLayout() {
        LayoutInflater
            .from(context)
            .inflate(R.layout.orders_history_tips_view, this, true)

        bindViews()
    }

    private fun bindViews() {
        tipsLabel = findViewById(R.id.tips_header)
        tipsValue = findViewById(R.id.tips_value)
    }

    override fun showAlert() {
        with (historyItem) {
            // A null item fails both checks and falls through to GONE.
            if (this != null && tipsAmount > 0) {
                val template =
                    PaymentManager.getInstance().formatPattern
                tipsLabel.text = context.getText(R.string.order_history_detail_tips_lable)
                tipsValue.text = String.format(template, tipsAmount)
                tipsLabel.visibility = View.VISIBLE
                tipsValue.visibility = View.VISIBLE
                visibility = View.VISIBLE
                return
            }

            // Otherwise the tips may be stored as the value of the tips requirement
            if (this != null &&
                tipsRequirement != null &&
                !requirements.isNullOrEmpty()
            ) {
                for (i in requirements) {
                    if (i.id == tipsRequirement?.requirementId) {
                        // A missing number counts as 0.0 and is skipped. For example, a matching
                        // requirement with value 50 is shown, while one with 0 lets the loop go on
                        // to later matches.
                        val tipsVal = (i.numberValue ?: 0.0).toDouble()
                        if (tipsVal > 0.0) {
                            val template =
                                PaymentManager.getInstance().formatPattern
                            tipsLabel.text =
                                context.getText(R.string.order_history_detail_tips_lable)
                            tipsValue.text = String.format(template, tipsVal)
                            tipsLabel.visibility = View.VISIBLE
                            tipsValue.visibility = View.VISIBLE
                            visibility = View.VISIBLE
                            return
                        }
                    }
                }
            }
        }

        // Reached for a null item, a zero tip, or no matching requirement with a positive value.
        visibility = View.GONE
    }
}
