/*
 * Returns the ui.dispatcher_chat DispatcherChatView, not the dispatcher.chat one, taken from
 * DispatcherChatModule.createDispatcherChatPresenter() and checked non-null by Dagger.
 */
package app.di;

import com.zenrenix.obsavan.ui.dispatcher_chat.DispatcherChatView;

import dagger.internal.Preconditions;

public final class DispatcherChatPresenterModule {
    private DispatcherChatPresenterModule() {
    }

    public static DispatcherChatView provide(DispatcherChatModule module) {
        return Preconditions.checkNotNullFromProvides(module.createDispatcherChatPresenter());
    }
}
