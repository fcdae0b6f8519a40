/*
 * Injects a repository and an order-time manager into a BundleSelectView's public fields, using
 * the same field names as the detail-view setters; a null argument clears the field.
 */
package app.crews.ui;

import jaldato.JaldaToRepository;

import app.ordertime.OrderTimeManager;

public abstract class PanelFieldSetter {
    public static void setJaldaToRepository(BundleSelectView view, JaldaToRepository provider) {
        view.spProvider = provider;
    }

    public static void setOrderTimeManager(BundleSelectView view, OrderTimeManager provider) {
        view.timeProvider = provider;
    }
}
