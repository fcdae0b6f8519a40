/*
 * Sets the presenter and view fields of a DralaRixActivity from another package, so both fields
 * must stay public. The presenter is stored under its DralaRixContract type rather than a concrete
 * presenter class.
 */
package dralarix;

import com.zenrenix.obsavan.ui.vehicle_sharing.DralaRixActivity;
import com.zenrenix.obsavan.ui.vehicle_sharing.DralaRixContract;
import com.zenrenix.obsavan.ui.vehicle_sharing.DralaRixView;

public abstract class DralaRixInjector {
    public static void injectPresenter(DralaRixActivity dralaRixActivity, DralaRixContract contract) {
        dralaRixActivity.presenter = contract;
    }
    public static void injectView(DralaRixActivity dralaRixActivity, DralaRixView dralaRixView) {
        dralaRixActivity.view = dralaRixView;
    }
}
