/*
 * Supplies the DralaRixView from DralaRixModule.createDralaRixView(), which builds a
 * SharingMainView on the module's context; Dagger rejects a null result.
 */
package app.di;

import com.zenrenix.obsavan.ui.vehicle_sharing.DralaRixView;
import dagger.internal.Preconditions;

public final class DralaRixViewModule_ProvideDralaRixViewFactory {
    private DralaRixViewModule_ProvideDralaRixViewFactory() {
    }

    public static DralaRixView provideDralaRixView(DralaRixModule module) {
        return Preconditions.checkNotNullFromProvides(module.createDralaRixView());
    }
}
