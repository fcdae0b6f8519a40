/*
 * Declares one inject method taking a SharingActivity and returning nothing.
 */
package app.di3;

import com.zenrenix.obsavan.ui.sharing.SharingActivity;

public interface SharingInjector {

    void inject(SharingActivity target);
}
