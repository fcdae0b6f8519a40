package app.di3;

import com.zenrenix.obsavan.ui.agreement.AgreementActivity;

/** What the component's build() returns: fills the AgreementActivity's injected fields. */
public interface AgreementActivityInjector {
    void injectMembers(AgreementActivity agreementActivity);
}
