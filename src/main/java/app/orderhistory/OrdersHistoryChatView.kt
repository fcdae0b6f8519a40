/*
 * Hosts a ChatView fixed in history mode and gives it the stored order history item each time the
 * view is attached. historyItem must be set before attachment. While attached, the chat is shown
 * and its alert is triggered, and on detach it is hidden again.
 */
package app.orderhistory

import android.content.Context
import android.view.LayoutInflater
import app.ui.base.BaseCustomView
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.obsavan.view.view.AccelerationsView
import com.zenrenix.obsavan.view.view.select_crew.ChatView

class OrdersHistoryChatView : BaseCustomView {

    lateinit var chatView: ChatView

    var historyItem: OrdersHistoryItem? = null

    constructor(context: Context) : super(context) {
        init()
    }

    private fun init() {
        LayoutInflater.from(context).inflate(R.layout.orders_history_chat_view, this, true)
        // Must come after inflation, and applyHistoryMode must come after this, because chatView
        // is lateinit and reading it before assignment throws.
        findViews()
        applyHistoryMode()
    }

    private fun applyHistoryMode() {
        chatView.setWorkMode(ChatView.WorkMode.HISTORY)
    }

    private fun findViews() {
        chatView = findViewById(R.id.chat_view)
    }

    fun setChatListener(listener: ChatView.Listener?) {
        chatView.setListener(listener)
    }

    override fun showAlert() {
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        historyItem?.let {
            chatView.setHistoryItem(it)
            chatView.displayState = AccelerationsView.DisplayState.VISIBLE
            chatView.showAlert()
        }
    }

    override fun onDetachedFromWindow() {
        chatView.displayState = AccelerationsView.DisplayState.HIDDEN
        super.onDetachedFromWindow()
    }

}
