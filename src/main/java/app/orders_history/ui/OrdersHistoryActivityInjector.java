package app.orders_history.ui;

import com.zenrenix.obsavan.ui.orders_history.OrdersHistoryActivity;
import com.zenrenix.obsavan.ui.orders_history.OrdersHistoryListView;
import com.zenrenix.obsavan.ui.orders_history.OrdersHistoryView;

/**
 * Static setters for OrdersHistoryActivity. The list view goes into view and the
 * OrdersHistoryView goes into presenter.
 */
public abstract class OrdersHistoryActivityInjector {
    public static void injectHistoryView(OrdersHistoryActivity target, OrdersHistoryListView view) {
        target.view = view;
    }

    public static void injectHistoryPresenter(OrdersHistoryActivity target, OrdersHistoryView presenter) {
        target.presenter = presenter;
    }
}
