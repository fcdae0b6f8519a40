/*
 * Starts the AppsFlyer SDK when the key resource is non-empty, and ties the app's deep-link
 * handler to how that start goes. initialize reads the key, calls init with a conversion listener,
 * sets session spacing and debug logging, calls start with a request listener, and then enables
 * deep links. If start later reports an error through that listener, deep links are turned off
 * again and the message is logged. Any exception thrown during setup is logged and not rethrown.
 */
package app.analytics.appsflyer;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;

import app.deeplink.DeepLinkHandler;
import logging.ErrorLogger;

import java.util.Map;
import java.util.Set;

public abstract class AppsFlyerSetup {

    /**
     * A successful start needs no action here; an error undoes the deep-link enabling that
     * initialize performs.
     */
    private static class AppsFlyerRequestListenerImpl implements AppsFlyerRequestListener {
        @Override // com.appsflyer.attribution.AppsFlyerRequestListener
        public void onSuccess() {
        }

        @Override // com.appsflyer.attribution.AppsFlyerRequestListener
        public void onError(int i, String str) {
            // This runs after initialize has already called setEnabled(true), so a failed start
            // leaves deep links off.
            DeepLinkHandler.getInstance().setEnabled(false);
            // The SDK reports only a code and a message, so the message is wrapped in an Exception
            // to fit the logger.
            ErrorLogger.getInstance().logException(new Exception(str));
        }
    }

    public static void initialize() {
        try {
            String string = ObsavanApplication.instance().getResources().getString(R.string.apps_flyer_sdk_key);
            // With no key, the SDK is not initialized and the deep-link handler is left in
            // whatever state it already had.
            if (string.isEmpty()) {
                return;
            }
            ObsavanApplication application = ObsavanApplication.getApplication();
            AppsFlyerLib.getInstance().init(string, new AppsFlyerConversionListener() {
                @Override
                public void onAppOpenAttribution(Map map) {
                }

                @Override
                public void onAttributionFailure(String str) {
                }

                @Override
                public void onConversionDataFail(String str) {
                }

                @Override
                public void onConversionDataSuccess(Map map) {
                    for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                        new StringBuilder().append((String) entry.getKey()).append(":")
                                .append(String.valueOf(entry.getValue())).append("\n");
                    }
                }
            }, application);
            AppsFlyerLib.getInstance().setMinTimeBetweenSessions(1);
            AppsFlyerLib.getInstance().setDebugLog(false);
            // start uses the same key and application object that were passed to init, and it runs
            // only after init and the settings above.
            AppsFlyerLib.getInstance().start(application, string, createRequestListener());
            // This is reached only if every call above returned without throwing.
            DeepLinkHandler.getInstance().setEnabled(true);
        } catch (Exception e) {
            // Any failure here skips the enabling step, so deep links stay as they were.
            ErrorLogger.getInstance().logException(e);
        }
    }

    public static AppsFlyerRequestListener createRequestListener() {
        return new AppsFlyerRequestListenerImpl();
    }
}
