/*
 * Declares one inject method taking a DispatcherChatActivity and returning nothing.
 */
package app.di3;

import com.zenrenix.obsavan.ui.dispatcher_chat.DispatcherChatActivity;

public interface DispatcherChatInjector {

    void inject(DispatcherChatActivity target);
}
