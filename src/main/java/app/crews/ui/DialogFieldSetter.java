package app.crews.ui;

import language.LanguageManager;

import app.ordertime.OrderTimeManager;

/**
 * Stores each manager in the field of the DialogModel passed first.
 */
public abstract class DialogFieldSetter {
    public static void setCrewGroupModel(DialogModel subject, LanguageManager data) {
        subject.languageManager = data;
    }

    public static void setScreenCallback(DialogModel callback, OrderTimeManager provider) {
        callback.orderTimeManager = provider;
    }
}
