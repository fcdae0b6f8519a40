/*
 * Builds a vertical panel with a hint line above a container of type rows, and rebuilds the rows
 * from scratch each time setTypes or showAlert runs. Each row's click reads the listener when
 * tapped, so setListener may come before or after setTypes.
 */
package sharing

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import injection.BaseOrderView

/**
 * The control panel under the sharing map: the tariff hint and one row for each order type the
 * screen offers; a tap on a row hands its type to the listener while search is enabled.
 */
class OrderTypeView(context: Context) : BaseOrderView(context) {

    interface OrderTypeSelection {
        fun onOrderTypeSelected(type: Any?)
    }

    private val hintView = TextView(context)
    private val typesContainer = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    private var types: List<*> = emptyList<Any>()
    private var listener: OrderTypeSelection? = null
    private var searchEnabled = true

    init {
        val content = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        content.addView(hintView)
        content.addView(typesContainer)
        addView(content)
        // Starts with the hint hidden until showTariffHint is given a visible, non-empty hint.
        showTariffHint(false, null)
    }

    fun setTypes(types: List<*>) {
        this.types = types
        showAlert()
    }

    fun setListener(listener: OrderTypeSelection?) {
        this.listener = listener
    }

    fun setSearchEnabled(enabled: Boolean) {
        // The flag is stored so that rows rebuilt later by showAlert start in the same state; the
        // loop updates the rows that already exist.
        searchEnabled = enabled
        for (i in 0 until typesContainer.childCount) {
            typesContainer.getChildAt(i).isEnabled = enabled
        }
    }

    fun setCarsVisible(visible: Boolean) {
        typesContainer.visibility = if (visible) VISIBLE else GONE
    }

    fun showTariffHint(isVisible: Boolean, hint: String?) {
        hintView.text = hint
        // Both conditions must hold: showTariffHint(true, "") and showTariffHint(true, null) still
        // hide the hint.
        hintView.visibility = if (isVisible && !hint.isNullOrEmpty()) VISIBLE else GONE
    }

    override fun showAlert() {
        typesContainer.removeAllViews()
        types.forEach { type ->
            typesContainer.addView(TextView(context).apply {
                // A null type gives a row with no text.
                text = type?.toString()
                isEnabled = searchEnabled
                setOnClickListener { listener?.onOrderTypeSelected(type) }
            })
        }
    }
}
