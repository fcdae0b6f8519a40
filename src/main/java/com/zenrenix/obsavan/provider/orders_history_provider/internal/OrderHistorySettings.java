/*
 * Reads the history's order count and order-id visibility from CustomizationManager; visibility is
 * the negated hide flag.
 */
package com.zenrenix.obsavan.provider.orders_history_provider.internal;

import app.customization.CustomizationManager;

public class OrderHistorySettings {

    public int getOrdersCount() {
        return CustomizationManager.getInstance().getInt("orders_count");
    }

    public boolean isOrderIdVisible() {
        return !CustomizationManager.getInstance().getBoolean("hide_order_id");
    }
}
