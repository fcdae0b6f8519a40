package app.crews.ui;

import jaldato.JaldaToRepository;

import app.ordertime.OrderTimeManager;

/**
 * Stores each provider in the BundleSelectView passed first, in the field named in the body.
 */
public abstract class PanelFieldSetter {
    public static void setAppSettings(BundleSelectView settings, JaldaToRepository provider) {
        settings.spProvider = provider;
    }

    public static void setScreenCallback(BundleSelectView callback, OrderTimeManager provider) {
        callback.timeProvider = provider;
    }
}
