/*
 * Static setters that place the presenter and view into a BalanceDetailActivity's fields; they
 * only assign, with no checks, so callers must pass the instances the activity is to use.
 */
package app.balancedetail;

import com.zenrenix.obsavan.ui.balance_detail.BalanceDetailActivity;
import com.zenrenix.obsavan.ui.balance_detail.BalanceDetailContract;

public abstract class BalanceDetailActivityInjector {
    public static void injectPresenter(final BalanceDetailActivity instance,
                                       final BalanceDetailContract presenter) {
        instance.presenter = presenter;
    }

    public static void injectView(final BalanceDetailActivity instance,
                                  final BalanceDetailView view) {
        instance.view = view;
    }
}
