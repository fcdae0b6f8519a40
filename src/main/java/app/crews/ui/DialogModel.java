package app.crews.ui;

import app.ordertime.OrderTimeManager;

import language.LanguageManager;

/** What the crew dialogs read from the app's graph: the language and the order time. */
public class DialogModel {
    public LanguageManager languageManager;
    public OrderTimeManager orderTimeManager;
}
