/*
 * Lays out one vertical column of message, rating bar, chosen tags, file list and three buttons,
 * and keeps the state that decides what they show. feedbackWasSent locks the rating bar both
 * through setFeedbackWasSent and through showRatingMode. The two file lists are merged for display
 * each time either one changes. Button clicks go to a Listener read at click time, so taps before
 * setListener do nothing.
 */
package sharing.comment

import android.content.Context
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.obsavan.view.view.order_finish.ObsavanRatingBarView
import app.order.OrderFacade
import injection.BaseOrderView

/**
 * The rating panel of a finished sharing trip: the message, the rating bar with its tags, the
 * files sent, and the links to the comment, to the favourite addresses and to the history.
 */
class FinishOrderRatingView(context: Context) : BaseOrderView(context) {

    interface Listener {
        fun onCommentClicked()
        fun onAddToFavoriteClicked()
        fun onHistoryClicked()
    }

    private val messageView = TextView(context)
    private val ratingBar = ObsavanRatingBarView(context, null)
    private val choicesView = TextView(context)
    private val filesView = TextView(context)
    private val commentLink = Button(context)
    private val favoriteButton = Button(context)
    private val historyButton = Button(context)

    private var listener: Listener? = null
    private var feedbackWasSent = false
    private var currentHistoryItem: OrdersHistoryItem? = null
    private var files: List<String> = emptyList()
    private var sendFiles: List<String> = emptyList()

    init {
        val content = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        listOf(messageView, ratingBar, choicesView, filesView, commentLink, favoriteButton, historyButton)
            .forEach { content.addView(it) }
        addView(content)
        commentLink.setText(R.string.sharing_rating_comment)
        historyButton.setText(R.string.sharing_rating_history)
        commentLink.setOnClickListener { listener?.onCommentClicked() }
        favoriteButton.setOnClickListener { listener?.onAddToFavoriteClicked() }
        historyButton.setOnClickListener { listener?.onHistoryClicked() }
        // Hides the favourite button until an address is set, since the button's text is the
        // address.
        setAddToFavoriteButton(null)
        // The rating bar's configuration is taken from OrderFacade once, at construction; nothing
        // here sets it again.
        ratingBar.setConfigs(OrderFacade.getInstance().ratingBarsConfig)
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun setMessage(message: String?) {
        messageView.text = message
        messageView.visibility = if (message.isNullOrEmpty()) GONE else VISIBLE
    }

    fun setCommentLinkVisible(isVisible: Boolean) {
        commentLink.visibility = if (isVisible) VISIBLE else GONE
    }

    fun updateChoices(items: List<String>) {
        choicesView.text = items.joinToString("\n")
        // An empty tag list hides the view instead of showing a blank line.
        choicesView.visibility = if (items.isEmpty()) GONE else VISIBLE
    }

    fun showRatingMode(listener: ObsavanRatingBarView.RatingListener?, tags: List<String>) {
        ratingBar.setListener(listener)
        // Uses the stored flag, so calling showRatingMode after the feedback was sent keeps the
        // bar locked.
        ratingBar.setInteractable(!feedbackWasSent)
        ratingBar.showAlert()
        updateChoices(tags)
    }

    /** The photos picked to send with the rating. */
    fun setSendFiles(files: List<*>?) {
        // Each item becomes its toString(), and null becomes an empty list, which hides the file
        // list if no kept files remain.
        sendFiles = files?.map { it.toString() } ?: emptyList()
        showFiles()
    }

    /** The photos kept from before. */
    fun updateFiles(files: List<String>) {
        this.files = files
        showFiles()
    }

    private fun showFiles() {
        // Kept files come first, then the ones to send: files [a] and sendFiles [b, c] show as a,
        // b and c on three lines.
        val shown = files + sendFiles
        filesView.text = shown.joinToString("\n")
        filesView.visibility = if (shown.isEmpty()) GONE else VISIBLE
    }

    fun isFeedbackWasSent(): Boolean = feedbackWasSent

    /** Once the feedback is sent the rating can't be changed. */
    fun setFeedbackWasSent(feedbackWasSent: Boolean) {
        this.feedbackWasSent = feedbackWasSent
        ratingBar.setInteractable(!feedbackWasSent)
    }

    /** The button names the address to add; without one it is hidden. */
    fun setAddToFavoriteButton(address: String?) {
        favoriteButton.text = address
        // Null or empty hides the button, so setAddToFavoriteButton("") works like null.
        favoriteButton.visibility = if (address.isNullOrEmpty()) GONE else VISIBLE
    }

    fun setCurrentHistoryItem(currentHistoryItem: OrdersHistoryItem?) {
        this.currentHistoryItem = currentHistoryItem
    }

    fun setHistoryButtonEnabled(enabled: Boolean) {
        historyButton.isEnabled = enabled
    }

    override fun showAlert() {
        // Only the rating bar is redrawn; the other views change only through their own setters.
        ratingBar.showAlert()
    }
}
