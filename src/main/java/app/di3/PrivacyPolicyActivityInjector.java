package app.di3;

import com.zenrenix.obsavan.ui.privacy_policy.PrivacyPolicyActivity;

/** What the component's build() returns: fills the PrivacyPolicyActivity's injected fields. */
public interface PrivacyPolicyActivityInjector {
    void injectMembers(PrivacyPolicyActivity privacyPolicyActivity);
}
