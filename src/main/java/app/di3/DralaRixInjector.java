package app.di3;

import com.zenrenix.obsavan.ui.vehicle_sharing.DralaRixActivity;

/**
 * Implemented by DralaRixComponent.Impl, not by the dralarix helper that has the same
 * simple name.
 */
public interface DralaRixInjector {

    void inject(DralaRixActivity dralaRixActivity);
}
