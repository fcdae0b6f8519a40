/*
 * Writes the given Context straight into the adapter's context field, so the component can fill
 * that field from outside the adapter through this static setter.
 */
package historyadapters;

import android.content.Context;
import com.zenrenix.obsavan.ui.bundle_simple_history.adapters.BundlesSimpleHistoryFinishOrderChoiceAdapter;

/** Sets the BundlesSimpleHistoryFinishOrderChoiceAdapter fields that app.di3.AppComponent injects. */
public abstract class BundlesSimpleHistoryFinishOrderChoiceAdapterInjector {

    public static void setContext(BundlesSimpleHistoryFinishOrderChoiceAdapter target, Context value) {
        target.context = value;
    }
}
