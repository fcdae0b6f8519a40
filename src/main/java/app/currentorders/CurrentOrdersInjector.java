package app.currentorders;

import com.zenrenix.obsavan.ui.current_orders.CurrentOrdersActivity;
import com.zenrenix.obsavan.ui.current_orders.CurrentOrdersPresenter;

/**
 * Static setters for CurrentOrdersActivity. The CurrentOrdersModel goes into the presenter field.
 */
public abstract class CurrentOrdersInjector {
    public static void injectCurrentOrdersView(CurrentOrdersActivity target, CurrentOrdersView view) {
        target.view = view;
    }

    public static void injectCurrentOrdersModel(CurrentOrdersActivity target, CurrentOrdersPresenter model) {
        target.presenter = model;
    }
}
