/*
 * Supplies the DralaRixContract from DralaRixModule.createDralaRixPresenter(), a new
 * DralaRixPresenter on each call; a null result raises NullPointerException through Dagger's
 * Preconditions.
 */
package app.di;

import com.zenrenix.obsavan.ui.vehicle_sharing.DralaRixContract;
import dagger.internal.Preconditions;

public final class DralaRixPresenterModule_ProvidePresenterFactory {
    private DralaRixPresenterModule_ProvidePresenterFactory() {
    }

    public static DralaRixContract providePresenter(DralaRixModule module) {
        return Preconditions.checkNotNullFromProvides(module.createDralaRixPresenter());
    }
}
