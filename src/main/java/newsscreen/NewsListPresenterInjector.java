/*
 * Each static method writes one dependency straight into a field of an already built
 * NewsListPresenter and returns nothing. The eight fields are all distinct, so the methods can run
 * in any order. None checks for null, so passing null clears that field. Nothing here calls the
 * presenter, so the values matter only once its own code reads those fields.
 */
package newsscreen;

import app.analytics.AnalyticsManager;
import app.location.LocationStore;
import app.media.MediaCache;
import app.news.NewsManager;
import app.order.OrderFacade;
import app.push2.PushMessageHandler;
import app.vtm.selection.VtmCityManager;
import com.zenrenix.obsavan.ui.news.NewsListPresenter;
import logging.ErrorLogger;

/** Sets the NewsListPresenter fields that app.di3.AppComponent injects. */
public abstract class NewsListPresenterInjector {

    public static void injectErrorLogger(NewsListPresenter target, ErrorLogger value) {
        target.loggingProvider = value;
    }

    public static void injectNewsManager(NewsListPresenter target, NewsManager value) {
        target.newsProvider = value;
    }

    public static void injectVtmCityManager(NewsListPresenter target, VtmCityManager value) {
        target.vtmGroupProvider = value;
    }

    public static void injectAnalyticsManager(NewsListPresenter target, AnalyticsManager value) {
        target.analyticsProvider = value;
    }

    /**
     * The MediaCache goes into the field named guidesProvider, not one named after its type.
     */
    public static void injectMediaCache(NewsListPresenter target, MediaCache value) {
        target.guidesProvider = value;
    }

    public static void injectPushMessageHandler(NewsListPresenter target, PushMessageHandler value) {
        target.pushProvider = value;
    }

    public static void injectLocationStore(NewsListPresenter target, LocationStore value) {
        target.locationProvider = value;
    }

    public static void injectOrderFacade(NewsListPresenter target, OrderFacade value) {
        target.orderProvider = value;
    }
}
