/*
 * Writes a presenter or a view straight into the matching field of a given PrivacyPolicyActivity,
 * with no null or state checks.
 */
package privacy;

import com.zenrenix.obsavan.ui.privacy_policy.PrivacyPolicyActivity;

public abstract class PrivacyPolicyBinder {
    public static void setPresenter(PrivacyPolicyActivity instance,
                                    com.zenrenix.obsavan.ui.privacy_policy.PrivacyPolicyPresenter presenter) {
        instance.presenter = presenter;
    }

    public static void setView(PrivacyPolicyActivity instance,
                               PrivacyPolicyView view) {
        instance.view = view;
    }
}
