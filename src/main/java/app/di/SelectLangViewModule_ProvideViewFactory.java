/*
 * Hands out the LanguageListView made by a SelectLangModule and throws if the module's createView
 * returns null.
 */
package app.di;

import app.langselect.LanguageListView;

import dagger.internal.Preconditions;

public final class SelectLangViewModule_ProvideViewFactory {
    private SelectLangViewModule_ProvideViewFactory() {
    }

    public static LanguageListView provideView(SelectLangModule module) {
        return Preconditions.checkNotNullFromProvides(module.createView());
    }
}
