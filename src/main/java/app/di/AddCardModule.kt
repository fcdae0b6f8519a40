/*
 * Builds an AddCardPresenter, or an AddCardView2 typed as AddCardView, from the stored context,
 * new on every call.
 */
package app.di

import android.content.Context
import app.addcard.AddCardView
import app.addcard.AddCardView2
import com.zenrenix.obsavan.ui.add_card.AddCardPresenter

class AddCardModule(@JvmField val context: Context) {
    fun createController(): AddCardPresenter = AddCardPresenter(context)
    fun createView(): AddCardView = AddCardView2(context)
}
