/*
 * Dagger-style Provider that hands out the Context held by a ContextSource. Each get asks the
 * source again, and checkNotNullFromProvides throws instead of returning a null Context.
 */
package app.context;

import android.content.Context;

import dagger.internal.Provider;
import dagger.internal.Preconditions;

public final class ContextProvider implements Provider {
    public final ContextSource type;

    public ContextProvider(ContextSource context) {
        this.type = context;
    }

    public static ContextProvider of(ContextSource context) {
        return new ContextProvider(context);
    }

    public static Context provideContext(ContextSource value) {
        return Preconditions.checkNotNullFromProvides(value.getContext());
    }

    @Override
    public Context get() {
        return provideContext(type);
    }
}
