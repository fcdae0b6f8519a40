/*
 * Static helper that asks a NewsModule for its NewsContentView and throws if the module returns
 * null.
 */
package app.di;

import com.zenrenix.obsavan.ui.news.NewsContentView;

import dagger.internal.Preconditions;

public final class NewsViewModule_ProvideViewFactory {
    private NewsViewModule_ProvideViewFactory() {
    }

    public static NewsContentView provideView(NewsModule module) {
        return Preconditions.checkNotNullFromProvides(module.createView());
    }
}
