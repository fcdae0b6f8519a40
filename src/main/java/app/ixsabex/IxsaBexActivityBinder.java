/*
 * Static helpers that write an IxsaBexActivity's view and presenter fields directly from outside
 * the activity; each call replaces the previous value.
 */
package app.ixsabex;

import com.zenrenix.obsavan.ui.funds_filling.IxsaBexActivity;
import com.zenrenix.obsavan.ui.funds_filling.IxsaBexContract;

public abstract class IxsaBexActivityBinder {

    public static void setView(IxsaBexActivity activity, IxsaBexView2 ixsaBexView2) {
        activity.view = ixsaBexView2;
    }

    public static void setPresenter(IxsaBexActivity activity, IxsaBexContract ixsaBexContract) {
        activity.presenter = ixsaBexContract;
    }
}
