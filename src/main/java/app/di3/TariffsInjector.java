/*
 * Declares one inject method taking a TariffsActivity and returning nothing.
 */
package app.di3;

import com.zenrenix.obsavan.ui.tariffs.TariffsActivity;

public interface TariffsInjector {

    public void inject(TariffsActivity target);
}
