/*
 * Creates new dispatcher chat objects from the stored Context on each call. The presenter is
 * returned as the ui package's DispatcherChatView type, and the view as
 * dispatcher.chat.DispatcherChatView.
 */
package app.di

import android.content.Context
import com.zenrenix.obsavan.ui.dispatcher_chat.DispatcherChatPresenter
import com.zenrenix.obsavan.ui.dispatcher_chat.DispatcherChatView
import dispatcher.chat.DispatcherChatView2

class DispatcherChatModule(@JvmField val context: Context) {
    fun createDispatcherChatPresenter() : DispatcherChatView = DispatcherChatPresenter(context)
    fun createDispatcherChatView() : dispatcher.chat.DispatcherChatView = DispatcherChatView2(context)
}
