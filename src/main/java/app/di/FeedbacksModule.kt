/*
 * Builds a FeedbackPresenter typed as FeedbacksView and a FeedbackView2 typed as FeedbackView from
 * the stored context, new per call.
 */
package app.di

import android.content.Context
import com.zenrenix.obsavan.ui.feedbacks.FeedbackPresenter
import com.zenrenix.obsavan.ui.feedbacks.FeedbacksView
import feedback.FeedbackView
import feedback.FeedbackView2

class FeedbacksModule(@JvmField val context: Context) {
    fun createFeedbacksPresenter(): FeedbacksView = FeedbackPresenter(context)
    fun createFeedbacksView(): FeedbackView = FeedbackView2(context)
}
