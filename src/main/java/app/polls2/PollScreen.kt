package app.polls2

/** What the poll presenter asks of the screen that hosts it. */
interface PollScreen {
    fun showLoading(show: Boolean)

    fun showError(messageRes: Int)

    fun resetUi()

    fun finish()
}
