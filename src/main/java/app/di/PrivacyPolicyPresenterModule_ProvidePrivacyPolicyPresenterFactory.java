/*
 * Static entry point that asks a PrivacyPolicyModule for a new presenter and throws a
 * NullPointerException if the module returns null. The private constructor stops instantiation.
 */
package app.di;

import com.zenrenix.obsavan.ui.privacy_policy.PrivacyPolicyPresenter;

import dagger.internal.Preconditions;

public final class PrivacyPolicyPresenterModule_ProvidePrivacyPolicyPresenterFactory {
    private PrivacyPolicyPresenterModule_ProvidePrivacyPolicyPresenterFactory() {
    }

    public static PrivacyPolicyPresenter providePrivacyPolicyPresenter(PrivacyPolicyModule module) {
        return Preconditions.checkNotNullFromProvides(module.createPrivacyPolicyPresenter());
    }
}
