/*
 * Forwards the order-cost dialog's choices to MainActivity. A repeat reloads the preliminary info,
 * and a cancel re-enables the order button when the main menu exists.
 */
package com.zenrenix.obsavan.view.activities;

import app.dialogs4.OrderCostDialog;

/**
 * Класс для связи событий диалогового окна запроса стоимости и действий в активности.
 */
public class MainActivityListener implements OrderCostDialog.OrderCostListener {

    public final MainActivity mainActivity;

    public MainActivityListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onRepeat() {
        mainActivity.loadPreliminaryInfo2();
    }

    @Override
    public void onCancel() {
        if (MainActivity.getMainMenu(mainActivity) != null) {
            MainActivity.getMainMenu(mainActivity).setOrderButtonEnabled(true);
        }
    }
}
