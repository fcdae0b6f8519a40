/*
 * A lifecycle listener contract for the agreement screen, whose getModel returns an
 * AnalyticsManager.
 */
package agreement;

import app.analytics.AnalyticsManager;

import app.ui.base2.LifecycleListener;

public interface AgreementPresenterView extends LifecycleListener {

    AnalyticsManager getModel();

}
