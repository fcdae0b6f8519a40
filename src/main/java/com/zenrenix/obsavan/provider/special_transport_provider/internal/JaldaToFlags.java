/*
 * Reads the special transport feature switches, each a boolean looked up by a fixed key in
 * CustomizationManager on every call, so nothing is cached here and a changed customization shows
 * up on the next call.
 */
package com.zenrenix.obsavan.provider.special_transport_provider.internal;

import app.customization.CustomizationManager;

public abstract class JaldaToFlags {

    // -------- helpers --------
    // Предоставлять клиенту возможность выбора машины для заказа спецТС
    public static boolean isClientCanSelectVehicle() {
        return CustomizationManager.getInstance().getBoolean("client_can_select_vehicle_for_special_transport_order");
    }

    public static boolean isClientFinishedStateEnabled() {
        return CustomizationManager.getInstance().getBoolean("use_client_finished_special_transport_order_state");
    }

    // !useBundleOrders, вместо пакетного заказа использовать обычный
    public static boolean isOrderBundlesUnused() {
        // Negated: true when the bundle-orders switch is off, meaning a regular order is used
        // instead of a bundle order.
        return !CustomizationManager.getInstance().getBoolean("use_order_bundles_for_special_transport");
    }

    // Отображение спецТС на главном экране
    public static boolean isDisplayOnMainScreen() {
        return CustomizationManager.getInstance().getBoolean("display_special_transport_on_main_screen");
    }

    public static boolean isStartStateEnabled() {
        return CustomizationManager.getInstance().getBoolean("use_start_special_transport_order_state");
    }
}
