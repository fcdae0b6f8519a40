/*
 * Returns the NewsView from NewsModule.createPresenter(), a new NewsListPresenter each time; a
 * null result throws NullPointerException through Dagger's check.
 */
package app.di;

import com.zenrenix.obsavan.ui.news.NewsView;

import dagger.internal.Preconditions;

public final class NewsPresenterModule_ProvidePresenterFactory {
    private NewsPresenterModule_ProvidePresenterFactory() {
    }

    public static NewsView providePresenter(NewsModule module) {
        return Preconditions.checkNotNullFromProvides(module.createPresenter());
    }
}
