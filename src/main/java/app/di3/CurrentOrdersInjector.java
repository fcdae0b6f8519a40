/*
 * Declares one inject method for a CurrentOrdersActivity, implemented by
 * CurrentOrdersComponent.Impl.
 */
package app.di3;

import com.zenrenix.obsavan.ui.current_orders.CurrentOrdersActivity;

public interface CurrentOrdersInjector {

    void inject(CurrentOrdersActivity target);
}
