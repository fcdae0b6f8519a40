/*
 * Each method writes one collaborator straight into the matching field of the presenter it is
 * given, replacing any earlier value without checks.
 */
package privacy;

import app.analytics.AnalyticsManager;
import com.zenrenix.obsavan.ui.privacy_policy.PrivacyPolicyPresenterImpl;
import company.cache.TaxiCompanyRepository;
import config.AuthManager;
import logging.ErrorLogger;

/**
 * Static setters for PrivacyPolicyPresenterImpl fields.
 */
public abstract class PrivacyPolicyInjector {
    /**
     * Fields are named for providers, not types: analyticsProvider holds the AnalyticsManager,
     * authProvider the AuthManager, loggingProvider the ErrorLogger and taxiCompanyProvider the
     * TaxiCompanyRepository.
     */
    public static void setAnalyticsManager(
            PrivacyPolicyPresenterImpl instance,
            AnalyticsManager analyticsProvider
    ) {
        instance.analyticsProvider = analyticsProvider;
    }
    public static void setAuthManager(
            PrivacyPolicyPresenterImpl instance,
            AuthManager authProvider
    ) {
        instance.authProvider = authProvider;
    }
    public static void setErrorLogger(
            PrivacyPolicyPresenterImpl instance,
            ErrorLogger loggingProvider
    ) {
        instance.loggingProvider = loggingProvider;
    }
    public static void setTaxiCompanyRepository(
            PrivacyPolicyPresenterImpl instance,
            TaxiCompanyRepository taxiCompanyProvider
    ) {
        instance.taxiCompanyProvider = taxiCompanyProvider;
    }
}
