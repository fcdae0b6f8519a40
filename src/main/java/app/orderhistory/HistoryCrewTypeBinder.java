/*
 * Static setter that hands a DraraRexManager to a history crew-type view through its
 * draraRexProvider field.
 */
package app.orderhistory;

import app.drararex.DraraRexManager;

import com.zenrenix.obsavan.ui.bundle_simple_history.views.BundlesSimpleHistoryCrewTypeView;

public abstract class HistoryCrewTypeBinder {

    public static void setDraraRexManager(BundlesSimpleHistoryCrewTypeView view, DraraRexManager manager) {
        view.draraRexProvider = manager;
    }
}
