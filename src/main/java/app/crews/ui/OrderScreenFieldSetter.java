/*
 * Wires five collaborators into a JaldaToDetailView without its constructor, so each can be set on
 * its own and in any order, with a later call replacing the earlier value.
 */
package app.crews.ui;

import app.order.OrderFacade;

import jaldato.JaldaToRepository;

import language.LanguageManager;

import app.drararex.DraraRexManager;

import app.ordertime.OrderTimeManager;

/**
 * Each method stores its second argument in a public field of the view passed first.
 */
public abstract class OrderScreenFieldSetter {
    public static void setDraraRexManager(JaldaToDetailView view, DraraRexManager manager) {
        view.draraRexProvider = manager;
    }

    public static void setLanguageManager(JaldaToDetailView view, LanguageManager languageManager) {
        // The language manager goes into the field named localeProvider, and the setter names do
        // not match the field names, so trace later use by field name.
        view.localeProvider = languageManager;
    }

    public static void setOrderFacade(JaldaToDetailView view, OrderFacade orderFacade) {
        view.orderProvider = orderFacade;
    }

    public static void setJaldaToRepository(JaldaToDetailView view, JaldaToRepository provider) {
        // The repository is stored as spProvider.
        view.spProvider = provider;
    }

    public static void setOrderTimeManager(JaldaToDetailView view, OrderTimeManager provider) {
        view.timeProvider = provider;
    }
}
