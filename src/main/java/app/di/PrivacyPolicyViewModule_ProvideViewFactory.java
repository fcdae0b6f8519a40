/*
 * Gets the privacy policy view from the module's createPrivacyPolicyView and rejects a null result
 * before handing it out.
 */
package app.di;

import privacy.PrivacyPolicyView;

import dagger.internal.Preconditions;

public final class PrivacyPolicyViewModule_ProvideViewFactory {
    private PrivacyPolicyViewModule_ProvideViewFactory() {
    }

    public static PrivacyPolicyView provideView(PrivacyPolicyModule module) {
        return Preconditions.checkNotNullFromProvides(module.createPrivacyPolicyView());
    }
}
