/*
 * Edits a free-text comment for an order history entry and keeps the trimmed text in comment.
 * Construction inflates the layout, binds the field and done button, and adds a text filter.
 * Attaching restores comment into the field, starts watching edits, focuses the field and sets
 * resize input mode, while detaching stops watching. The context must be an OrdersHistoryActivity,
 * since later calls cast it.
 */
package app.orderhistory.views

import android.content.Context
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import app.ui.base.BaseCustomView
import app.ui.base.BasicTextFilter
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.obsavan.ui.orders_history.OrdersHistoryActivity

class OrderCommentView : BaseCustomView {
    var historyItem: OrdersHistoryItem? = null
    var comment: String? = null

    private val watcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // Characters up to the space code point are stripped from both ends, so "  hi\n"
            // becomes "hi", and a blank result becomes null instead of "".
            comment = s.toString().trim { it <= ' ' }
            if (comment!!.isEmpty()) comment = null
        }

        override fun afterTextChanged(s: Editable) {
        }
    }

    constructor(context: Context) : super(context) {
        setupViews()
    }

    override fun showAlert() {}

    private fun setupViews() {
        LayoutInflater.from(context).inflate(R.layout.orders_history_comment_view, this, true)
        bindViews()
        addCommentFilter()
        setupDoneButton()
    }

    private fun bindViews() {
        orderComment = findViewById(R.id.order_comment)
        orderCommentDone = findViewById(R.id.order_comment_done)
    }

    private fun setAdjustResizeInputMode() {
        (context as AppCompatActivity).window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }

    private fun addCommentFilter() {
        // Filters already on the field are copied and kept alongside the added BasicTextFilter.
        val filters = orderComment.filters.toMutableList()
        filters.add(BasicTextFilter())

        orderComment.filters = filters.toTypedArray()
    }

    private fun setupDoneButton() {
        orderCommentDone.text = resources.getText(R.string.fragment_referral_code_checked_button)
        orderCommentDone.setOnClickListener { onDoneClicked(it) }
    }

    private fun onDoneClicked(view: View) {
        (context as OrdersHistoryActivity).handleBackNavigation()
    }

    fun clearComment() {
        comment = null
        orderComment.setText(null)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // The text is restored before the watcher is added, so restoring it does not pass through
        // onTextChanged; the cursor then moves to its end.
        orderComment.setText(comment)
        if (!TextUtils.isEmpty(comment)) {
            orderComment.setSelection(comment!!.length)
        }
        orderComment.addTextChangedListener(watcher)
        orderComment.requestFocus()

        setAdjustResizeInputMode()
    }

    override fun onDetachedFromWindow() {
        // This removal pairs with the add on attach, so reattaching never registers the watcher
        // twice.
        orderComment.removeTextChangedListener(watcher)
        super.onDetachedFromWindow()
    }

    lateinit var orderComment: EditText
    lateinit var orderCommentDone: Button
}
