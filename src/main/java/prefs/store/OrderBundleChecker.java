/*
 * Decides whether an order shares a bundle with another unfinished order, using the repository's
 * map from bundles to their orders.
 */
package prefs.store;

import android.text.TextUtils;

import com.zenrenix.obsavan.provider.special_transport_provider.models.OrderBundle;
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrder2;

import logging.ErrorLogger;

import jaldato.JaldaToRepository;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public abstract class OrderBundleChecker {

    public static boolean isOrderLinked(String bundleIdText, String orderIdText) {
        // Empty or null ids, a null map, an unknown bundle id or a bundle with no order list all
        // give false.
        if (!TextUtils.isEmpty(bundleIdText) && !TextUtils.isEmpty(orderIdText)) {
            try {
                long bundleId = Long.parseLong(bundleIdText);
                long orderId = Long.parseLong(orderIdText);
                ConcurrentHashMap bundleOrdersMap = JaldaToRepository.getInstance().getBundleOrdersMap();
                if (bundleOrdersMap != null) {
                    OrderBundle currentBundle = null;
                    // The map is keyed by bundle objects, so the bundle id is matched by a linear
                    // scan over the keys, and the first key with that id is used.
                    for (Object bundleObj : bundleOrdersMap.keySet()) {
                        OrderBundle bundle = (OrderBundle) bundleObj;
                        if (bundle != null && bundle.getId() == bundleId) {
                            currentBundle = bundle;
                            break;
                        }
                    }
                    if (currentBundle != null) {
                        List bundledOrders = (List) bundleOrdersMap.get(currentBundle);
                        if (bundledOrders != null) {
                            // Looks for another active order in the same bundle
                            for (Object bundledOrderObj : bundledOrders) {
                                JaldaToOrder2 bundledOrder = (JaldaToOrder2) bundledOrderObj;
                                // Example: bundle 7 holds orders 10 and 11. isOrderLinked("7",
                                // "11") is true while order 10 is unfinished and false once it is
                                // finished, because order 11 itself is never counted.
                                if (bundledOrder != null && bundledOrder.getOrderId() != orderId && !bundledOrder.isFinished()) {
                                    return true;
                                }
                            }
                            return false;
                        }
                    }
                    return false;
                }
            } catch (NumberFormatException e) {
                ErrorLogger.getInstance().log(e);
                return false;
            }
        }
        return false;
    }
}
