package app.di3;

import com.zenrenix.obsavan.ui.add_card.AddCardActivity;

/** What the component's build() returns: fills the AddCardActivity's injected fields. */
public interface AddCardActivityInjector {
    void injectMembers(AddCardActivity addCardActivity);
}
