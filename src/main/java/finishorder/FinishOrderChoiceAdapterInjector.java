/*
 * A single static hook that passes the injected Context to the adapter through its public
 * setContext method rather than a field.
 */
package finishorder;

import android.content.Context;
import com.zenrenix.obsavan.ui.orders_history.adapters.FinishOrderChoiceAdapter;

/** Sets the FinishOrderChoiceAdapter fields that app.di3.AppComponent injects. */
public abstract class FinishOrderChoiceAdapterInjector {

    public static void setContext(FinishOrderChoiceAdapter target, Context value) {
        target.setContext(value);
    }
}
