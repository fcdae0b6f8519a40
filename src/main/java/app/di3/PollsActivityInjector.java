package app.di3;

import com.zenrenix.obsavan.ui.polls.PollsActivity;

/** What the component's build() returns: fills the PollsActivity's injected fields. */
public interface PollsActivityInjector {
    void injectMembers(PollsActivity pollsActivity);
}
