package feedback

import app.ui.base2.Callback
import com.zenrenix.obsavan.provider.taxi_company_provider.models.ChatsLinks
import com.zenrenix.obsavan.view.view.main_menu.TopBarView

/** The contact-company screen's content as its presenter and activity drive it. */
interface FeedbackView {
    fun setupTopBar(topBarView: TopBarView, callback: Callback?)

    /** Shows one item per channel that links has, each reporting its FeedbackType on a click. */
    fun setupChannels(clickHandler: (FeedbackType) -> Unit, links: ChatsLinks?)

    fun setChannelEnabled(type: FeedbackType, enabled: Boolean)

    fun showMessage(text: String)
}
