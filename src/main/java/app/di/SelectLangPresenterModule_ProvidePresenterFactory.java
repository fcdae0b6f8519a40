/*
 * Static helper that returns the presenter a SelectLangModule creates, typed as SelectLangView,
 * after checking that it is not null.
 */
package app.di;

import com.zenrenix.obsavan.ui.select_lang.SelectLangView;

import dagger.internal.Preconditions;

public final class SelectLangPresenterModule_ProvidePresenterFactory {
    private SelectLangPresenterModule_ProvidePresenterFactory() {
    }

    public static SelectLangView providePresenter(SelectLangModule module) {
        return Preconditions.checkNotNullFromProvides(module.createPresenter());
    }
}
