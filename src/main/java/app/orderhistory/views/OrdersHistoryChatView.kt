/*
 * Wraps a `ChatView` in history mode to show the conversation of one order history item. The item
 * is read only in `onAttachedToWindow`, so callers set `historyItem` before attaching. Detaching
 * hides the chat in every case.
 */
package app.orderhistory.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import app.ui.base.BaseCustomView
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.obsavan.view.view.AccelerationsView
import com.zenrenix.obsavan.view.view.select_crew.ChatView

@SuppressLint("ViewConstructor")
class OrdersHistoryChatView(context: Context) : BaseCustomView(context) {

    lateinit var chatView: ChatView
    /**
     * Changes made while attached are not pushed to `chatView` until the next attach; when it is
     * null, attaching leaves the chat untouched.
     */
    var historyItem: OrdersHistoryItem? = null

    init {
        initViews()
    }

    private fun initViews() {
        LayoutInflater.from(context).inflate(R.layout.orders_history_chat_view, this, true)
        findViews()
        // `findViews` must run first, since `chatView` is `lateinit` and is only assigned there.
        setChatWorkMode()
    }

    private fun setChatWorkMode() {
        chatView.setWorkMode(ChatView.WorkMode.HISTORY)
    }

    private fun findViews() {
        chatView = findViewById(R.id.chat_view)
    }

    override fun showAlert() {
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        historyItem?.let {
            chatView.setHistoryItem(it)
            chatView.setDisplayState(AccelerationsView.DisplayState.VISIBLE)
            chatView.showAlert()
        }
    }

    override fun onDetachedFromWindow() {
        // Hides the chat even when no item was ever shown.
        chatView.setDisplayState(AccelerationsView.DisplayState.HIDDEN)
        super.onDetachedFromWindow()
    }

    fun setChatListener(listener: ChatView.Listener?) {
        chatView.setListener(listener)
    }
}
