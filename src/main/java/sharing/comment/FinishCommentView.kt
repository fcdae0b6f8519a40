/*
 * Shows a comment entry screen with a top bar, a text field and a confirm button, and reports
 * results through FinishCommentListener. Construction inflates the layout, binds the views,
 * installs the listeners and configures the top bar. That setup ends with showAlert, which focuses
 * the field and opens the keyboard. The listener is read only when an event fires, so it can be
 * assigned after construction.
 */
package sharing.comment

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.view.view.main_menu.TopBarView
import injection.BaseOrderView
import app.map.descriptor.ButtonStyle

class FinishCommentView(
    context: Context
) : BaseOrderView(context) {

    interface FinishCommentListener {
        fun onClosed()
        fun onCommentEntered(comment: String?)
    }

    private var topBar: TopBarView? = null
    private var commentInput: EditText? = null
    private var confirmButton: Button? = null

    var listener: FinishCommentListener? = null

    init {
        initViews()
    }

    private fun initViews() {
        addView(LayoutInflater.from(context).inflate(R.layout.layout_vehicle_sharing_finish_comment_view, this, false))
        bindViews()
        setupListeners()
        setupTopBar()
    }

    private fun bindViews() {
        topBar = findViewById(R.id.vehicle_sharing_finish_comment_top_bar)
        commentInput = findViewById(R.id.order_comment)
        confirmButton = findViewById(R.id.order_comment_confirm)
    }

    private fun setupListeners() {
        confirmButton?.apply {
            text = this@FinishCommentView.context.getText(R.string.fragment_referral_code_checked_button)
            setOnClickListener {
                hideKeyboard(commentInput)
                // Confirm sends the trimmed text but does not call onClosed.
                listener?.onCommentEntered(commentInput?.text.toString().trim())
            }
        }

        commentInput?.apply {
            setOnEditorActionListener { view, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard(view)
                    // Done sends the untrimmed text, then calls onClosed. Returning false leaves
                    // the action unconsumed, so the editor's default handling still runs.
                    listener?.onCommentEntered(view.text?.toString())
                    listener?.onClosed()
                }
                return@setOnEditorActionListener false
            }
            onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    // The text sits at the bottom while the field has focus and at the top
                    // otherwise.
                    commentInput?.gravity = Gravity.START or Gravity.BOTTOM
                } else {
                    commentInput?.gravity = Gravity.START or Gravity.TOP
                }
            }
        }
    }

    fun setupTopBar() {
        topBar?.apply {
            setShouldShowTitle(true)
            setBackButtonFlags(true, false)
            configureTitleView()
            setActionButton(null, null)
            setBackgroundType(ButtonStyle.WHITE)
            setBackBackgroundType(ButtonStyle.WHITE)
            setClickListener { this@FinishCommentView.listener?.onClosed() }
            setTitle(context.getString(R.string.order_comment_title))
            showAlert()
        }
    }

    override fun showAlert() {
        // Posting delays the focus and keyboard requests until after the current pass, since this
        // runs from the constructor.
        commentInput?.post {
            commentInput?.requestFocus()
            showKeyboard(commentInput)
        }
    }

    /**
     * There is no state to clear here; the field text stays as entered.
     */
    override fun reset() {
    }
}
