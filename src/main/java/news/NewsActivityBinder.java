package news;

import com.zenrenix.obsavan.ui.news.NewsActivity;
import com.zenrenix.obsavan.ui.news.NewsContentView;
import com.zenrenix.obsavan.ui.news.NewsView;

/**
 * Writes NewsActivity fields directly, with no null check.
 */
public abstract class NewsActivityBinder {
    public static void setPresenter(NewsActivity instance, NewsView value) {
        instance.presenter = value;
    }

    public static void setView(NewsActivity instance, NewsContentView value) {
        instance.view = value;
    }
}
