/*
 * Creates a polls presenter and a polls view, each newly built from the stored Context.
 */
package app.di

import android.content.Context
import app.polls2.PollView
import app.polls2.PollsContract
import app.polls2.PollsPresenter
import app.polls2.PollsView

class PollsModule(@JvmField val context: Context) {
    fun createPresenter(): PollsContract = PollsPresenter(context)
    fun createView(): PollView = PollsView(context)
}
