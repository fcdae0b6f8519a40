/*
 * Declares the settings screen as seen by its controller. It hands out shared services
 * (application provider, city storage, analytics, logger), opens the language, city and code reset
 * flows, and reports item choices, closing and auth failures to the listener.
 */
package com.zenrenix.obsavan.ui.settings;

import app.analytics.AnalyticsManager;
import app.ui.base2.LifecycleListener;
import app.vtm.selection.VtmCityManager;

import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider;

import logging.ErrorLogger;

public interface SettingsView extends LifecycleListener {

    ApplicationProvider getApplicationProvider();

    VtmCityManager getSettingsStorage();

    /**
     * Returns the analytics manager under the name getPresenter.
     */
    AnalyticsManager getPresenter();

    void refreshState();

    ErrorLogger getLogger();

    void openLanguageSettings();

    /**
     * Lets the controller read the current dark mode state from the view.
     */
    boolean isDarkModeEnabled();

    void showCityDialog();

    void showCodeReset();

    void setListener(SettingsListener listener);

    interface SettingsListener {

        /**
         * Receives the selected row as an int notice type, not a list position.
         */
        void onItemSelected(int noticeType);

        void onClose();

        /** The server refused the session while saving. */
        void onAuthError();
    }
}
