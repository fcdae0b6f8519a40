/*
 * Defines a LifecycleListener news screen that toggles loading and empty states. It can load,
 * refresh and clear news, and takes a NewsFilter and an int tab. It exposes an OrderFacade and
 * accepts a NewsListPresenter.NewsListener for tabs.
 */
package com.zenrenix.obsavan.ui.news;

import app.order.OrderFacade;
import app.ui.base2.LifecycleListener;
import newsfilter.NewsFilter;

public interface NewsView extends LifecycleListener {

    String getTitle();

    void setLoadingVisible ( boolean visible );

    void setEmptyVisible ( boolean visible );

    void loadNews ();

    void setFilter ( NewsFilter filter );

    void hideLoading ();

    void refreshNews ();

    void clearNews ();

    void setSelectedTab ( int type );

    OrderFacade getOrderFacade();

    void setTabsListener ( NewsListPresenter.NewsListener tabsListener );
}
