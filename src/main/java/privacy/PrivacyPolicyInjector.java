package privacy;

import app.analytics.AnalyticsManager;
import com.zenrenix.obsavan.ui.privacy_policy.PrivacyPolicyPresenterImpl;
import company.cache.TaxiCompanyRepository;
import config.AuthManager;
import logging.ErrorLogger;

/**
 * Static setters for PrivacyPolicyPresenterImpl fields. Method names do not match the fields they
 * set: setNavigator stores analytics, setAnalytics stores auth, setSettings stores the logger,
 * setInteractor stores the company repository.
 */
public abstract class PrivacyPolicyInjector {
    public static void setNavigator(
            PrivacyPolicyPresenterImpl instance,
            AnalyticsManager analyticsProvider
    ) {
        instance.analyticsProvider = analyticsProvider;
    }
    public static void setAnalytics(
            PrivacyPolicyPresenterImpl instance,
            AuthManager authProvider
    ) {
        instance.authProvider = authProvider;
    }
    public static void setSettings(
            PrivacyPolicyPresenterImpl instance,
            ErrorLogger loggingProvider
    ) {
        instance.loggingProvider = loggingProvider;
    }
    public static void setInteractor(
            PrivacyPolicyPresenterImpl instance,
            TaxiCompanyRepository taxiCompanyProvider
    ) {
        instance.taxiCompanyProvider = taxiCompanyProvider;
    }
}
