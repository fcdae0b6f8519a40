/*
 * Static helpers that give a DialogModel its language manager and order-time manager by writing
 * directly to its fields; nothing is checked, so passing null clears a field.
 */
package app.crews.ui;

import language.LanguageManager;

import app.ordertime.OrderTimeManager;

public abstract class DialogFieldSetter {
    public static void setLanguageManager(DialogModel model, LanguageManager languageManager) {
        model.languageManager = languageManager;
    }

    public static void setOrderTimeManager(DialogModel model, OrderTimeManager provider) {
        model.orderTimeManager = provider;
    }
}
