/*
 * Declares the tariffs screen: it shows the tariffs and reports the chosen index to the listener.
 */
package com.zenrenix.obsavan.ui.tariffs;

import app.analytics.AnalyticsManager;
import app.ui.base2.LifecycleListener;

public interface TariffsView extends LifecycleListener {
    void showTariffs();

    void setListener(TariffsListener listener);

    AnalyticsManager getPresenter();


    interface TariffsListener {

        /**
         * The index identifies the chosen tariff in the list as shown.
         */
        void onTariffSelected(int index);
    }
}
