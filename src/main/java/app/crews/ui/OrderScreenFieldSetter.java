package app.crews.ui;

import app.order.OrderFacade;

import jaldato.JaldaToRepository;

import language.LanguageManager;

import app.drararex.DraraRexManager;

import app.ordertime.OrderTimeManager;

/**
 * Each method stores its second argument in a public field of the view passed first. The field
 * written is the one in the body: setCrewGroupModel, for example, sets localeProvider.
 */
public abstract class OrderScreenFieldSetter {
    public static void setSystemSettings(JaldaToDetailView configurator, DraraRexManager manager) {
        configurator.draraRexProvider = manager;
    }

    public static void setCrewGroupModel(JaldaToDetailView subject, LanguageManager data) {
        subject.localeProvider = data;
    }

    public static void setOrderSession(JaldaToDetailView session, OrderFacade datastore) {
        session.orderProvider = datastore;
    }

    public static void setAppSettings(JaldaToDetailView settings, JaldaToRepository provider) {
        settings.spProvider = provider;
    }

    public static void setScreenCallback(JaldaToDetailView callback, OrderTimeManager provider) {
        callback.timeProvider = provider;
    }
}
