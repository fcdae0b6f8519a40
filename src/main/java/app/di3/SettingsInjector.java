/*
 * Declares one inject method taking a SettingsActivity and returning nothing.
 */
package app.di3;

import com.zenrenix.obsavan.ui.settings.SettingsActivity;

public interface SettingsInjector {

    void inject(SettingsActivity target);
}
