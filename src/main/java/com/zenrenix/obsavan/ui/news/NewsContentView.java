/*
 * Defines a news list screen contract without lifecycle hooks. setupNewsList takes raw List and
 * Function1 types, so element and argument types are not checked at compile time. Callbacks use
 * Kotlin Function0, and the top bar gets a Callback, a title and a favorites flag.
 */
package com.zenrenix.obsavan.ui.news;

import com.zenrenix.obsavan.view.view.main_menu.TopBarView;

import java.util.List;

import app.ui.base2.Callback;
import newsfilter.NewsFilter;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public interface NewsContentView {

    void showEmptyState ();

    void setProgressVisible ( boolean visible );

    void setupNewsList ( List news, List favoriteIds, NewsListWrapperView.Listener listener, Function1 filterChanged, NewsFilter filter );

    boolean isSearchActive ();

    boolean hasNewNews ();

    void setOnRetry ( Function0 onRetry );

    void showFilter ( boolean visible, Function0 onClick );

    void setupTopBar ( TopBarView topBarView, Callback onMenuClick, String title, boolean favorites );

    void setSelectedTab ( int innerTabPosition );

    /**
     * The count is a long passed with a separate visibility flag, so a count may be supplied while
     * visible is false.
     */
    void setUnreadCount ( boolean visible, long count );
}
