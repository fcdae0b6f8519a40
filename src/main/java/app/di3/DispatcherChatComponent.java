/*
 * Builds an injector for DispatcherChatActivity from a DispatcherChatModule. The Builder takes the
 * module, and build() refuses to proceed without one and returns DispatcherChatComponentImpl. Its
 * inject method fills the activity's presenter and view from DispatcherChatPresenterModule and
 * DispatcherChatDependencyModule through DispatcherChatActivityInjector.
 */
package app.di3;

import app.di.DispatcherChatDependencyModule;
import app.di.DispatcherChatModule;
import app.di.DispatcherChatPresenterModule;
import com.zenrenix.obsavan.ui.dispatcher_chat.DispatcherChatActivity;
import dispatcher.chat.DispatcherChatActivityInjector;
import dagger.internal.Preconditions;

public abstract class DispatcherChatComponent {

    public static DispatcherChatComponent.Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        public DispatcherChatModule module;

        public Builder() {}

        public DispatcherChatComponent.Builder setModule(DispatcherChatModule module) {
            // Rejects a null module immediately instead of deferring the failure to build.
            this.module = Preconditions.checkNotNull(module);
            return this;
        }

        public DispatcherChatInjector build() {
            // Throws IllegalStateException when setModule was skipped.
            Preconditions.checkBuilderRequirement(module, DispatcherChatModule.class);
            return new DispatcherChatComponentImpl(module);
        }
    }

    public static final class DispatcherChatComponentImpl implements DispatcherChatInjector {
        public final DispatcherChatComponentImpl component = this;
        public final DispatcherChatModule module;

        public DispatcherChatComponentImpl(DispatcherChatModule module) {
            this.module = module;
        }

        @Override
        public void inject(DispatcherChatActivity dispatcherChatActivity) {
            injectDispatcherChatActivity(dispatcherChatActivity);
        }

        /**
         * Each call obtains a new provide result from both modules, writing the presenter first
         * and then the view.
         */
        public final DispatcherChatActivity injectDispatcherChatActivity(DispatcherChatActivity activity) {
            DispatcherChatActivityInjector.injectPresenter(activity, DispatcherChatPresenterModule.provide(module));
            DispatcherChatActivityInjector.injectView(activity, DispatcherChatDependencyModule.provide(module));
            return activity;
        }
    }

}
