/*
 * Lets the user edit a free-text comment for an order history entry and keeps the latest trimmed
 * value in comment. Each attach restores the text from comment and adds a watcher, which is
 * removed on detach, so typing updates comment only while attached. The done button leaves through
 * the host activity's back handling.
 */
package app.orderhistory

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import app.ui.base.BaseCustomView
import app.ui.base.BasicTextFilter
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.obsavan.ui.bundle_simple_history.BundlesSimpleHistoryActivity

class OrdersHistoryCommentView : BaseCustomView {

    lateinit var orderComment: EditText

    lateinit var orderCommentDone: Button

    var comment: String? = null

    var historyItem: OrdersHistoryItem? = null

    /**
     * Created once and held in a field so the same instance added on attach can be removed on
     * detach.
     */
    private val watcher = getWatcher()

    constructor(context: Context) : super(context) {
        init()
    }

    private fun getWatcher() : TextWatcher {
        return object : TextWatcher {
            override fun afterTextChanged(text: Editable) {

            }

            override fun beforeTextChanged(text: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {
                // Control characters and spaces are trimmed; a blank comment is stored as null
                comment = text.toString().trim { it <= ' ' }.takeIf { it.isNotEmpty() }
            }
        }
    }

    private fun init() {
        LayoutInflater.from(context).inflate(R.layout.orders_history_comment_view, this, true)
        findViews()
        addInputFilter()
        setupDoneButton()
    }

    private fun findViews() {
        orderComment = findViewById(R.id.order_comment)
        orderCommentDone = findViewById(R.id.order_comment_done)
    }

    override fun showAlert() {
    }

    fun clearComment() {
        comment = null
        orderComment.setText(null)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        orderComment.setText(comment)
        // Puts the cursor after the restored text, and is skipped when comment is null or empty.
        if (!TextUtils.isEmpty(comment)) orderComment.setSelection(comment!!.length)
        orderComment.addTextChangedListener(watcher)
        orderComment.requestFocus()
    }

    override fun onDetachedFromWindow() {
        orderComment.removeTextChangedListener(watcher)
        super.onDetachedFromWindow()
    }

    fun addInputFilter() {
        // Copies the field's current filters and appends one instead of replacing them, so filters
        // already set on the field stay active.
        val inputFilters = ArrayList<InputFilter>(orderComment.filters.toList())
        inputFilters.add(BasicTextFilter())
        orderComment.filters = inputFilters.toTypedArray()
    }

    fun setupDoneButton() {
        orderCommentDone.text = resources.getText(R.string.fragment_referral_code_checked_button)
        // The click casts context to BundlesSimpleHistoryActivity, so this view works only when
        // hosted directly by that activity; any other context throws ClassCastException.
        orderCommentDone.setOnClickListener {
            (context as BundlesSimpleHistoryActivity).handleBack()
        }
    }
}
