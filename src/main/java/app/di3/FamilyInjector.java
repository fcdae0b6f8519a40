/*
 * Declares one inject method taking a FamilyActivity and returning nothing.
 */
package app.di3;

import com.zenrenix.obsavan.ui.family.FamilyActivity;

public interface FamilyInjector {

    void inject(FamilyActivity target);
}
