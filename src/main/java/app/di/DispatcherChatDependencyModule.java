/*
 * Returns the dispatcher.chat.DispatcherChatView that
 * DispatcherChatModule.createDispatcherChatView() makes, and throws NullPointerException through
 * Dagger's check if it is null.
 */
package app.di;

import dispatcher.chat.DispatcherChatView;

import dagger.internal.Preconditions;

public final class DispatcherChatDependencyModule {
    private DispatcherChatDependencyModule() {
    }

    public static DispatcherChatView provide(DispatcherChatModule module) {
        return Preconditions.checkNotNullFromProvides(module.createDispatcherChatView());
    }
}
