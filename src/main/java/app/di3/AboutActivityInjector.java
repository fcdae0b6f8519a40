package app.di3;

import com.zenrenix.obsavan.ui.about.AboutActivity;

/** What the component's build() returns: fills the AboutActivity's injected fields. */
public interface AboutActivityInjector {
    void injectMembers(AboutActivity aboutActivity);
}
