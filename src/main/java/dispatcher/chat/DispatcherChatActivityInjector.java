/*
 * Static setters that assign a DispatcherChatActivity's presenter and view fields. The presenter
 * argument is typed as the ui.dispatcher_chat DispatcherChatView, while the view argument is this
 * package's DispatcherChatView.
 */
package dispatcher.chat;

import com.zenrenix.obsavan.ui.dispatcher_chat.DispatcherChatActivity;

public abstract class DispatcherChatActivityInjector {
    public static void injectPresenter(final DispatcherChatActivity instance,
                                       final com.zenrenix.obsavan.ui.dispatcher_chat.DispatcherChatView presenter) {
        instance.presenter = presenter;
    }

    public static void injectView(final DispatcherChatActivity instance,
                                  final DispatcherChatView view) {
        instance.view = view;
    }
}
