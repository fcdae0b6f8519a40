package app.di3;

import app.push.PushApiProvider;

/** What the component's build() returns: fills the PushApiProvider's injected fields. */
public interface PushApiInjector {
    void injectMembers(PushApiProvider pushApiProvider);
}
