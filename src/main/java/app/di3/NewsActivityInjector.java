package app.di3;

import com.zenrenix.obsavan.ui.news.NewsActivity;

/** What the component's build() returns: fills the NewsActivity's injected fields. */
public interface NewsActivityInjector {
    void injectMembers(NewsActivity newsActivity);
}
