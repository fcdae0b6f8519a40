/*
 * Static setters that assign the requirementsProvider and jaldaToProvider fields of a
 * BundlesHistoryAttrsView directly; nothing is checked, so a null value is stored as is.
 */
package bundleshistory;

import app.bundles.views.BundlesHistoryAttrsView;
import jaldato.JaldaToRepository;
import requirements.RequirementsRepository;

/** Sets the BundlesHistoryAttrsView fields that app.di3.AppComponent injects. */
public abstract class BundlesHistoryAttrsViewInjector {

    public static void setRequirementsProvider(BundlesHistoryAttrsView target, RequirementsRepository value) {
        target.requirementsProvider = value;
    }

    public static void setJaldaToProvider(BundlesHistoryAttrsView target, JaldaToRepository value) {
        target.jaldaToProvider = value;
    }
}
