/*
 * Fills the view and presenter fields of a CurrentOrdersActivity from outside; both fields must be
 * public because the activity lives in another package.
 */
package app.currentorders;

import com.zenrenix.obsavan.ui.current_orders.CurrentOrdersActivity;
import com.zenrenix.obsavan.ui.current_orders.CurrentOrdersPresenter;

/**
 * Static setters for CurrentOrdersActivity.
 */
public abstract class CurrentOrdersInjector {
    public static void injectCurrentOrdersView(CurrentOrdersActivity target, CurrentOrdersView view) {
        target.view = view;
    }

    public static void injectCurrentOrdersPresenter(CurrentOrdersActivity target, CurrentOrdersPresenter presenter) {
        target.presenter = presenter;
    }
}
