/*
 * Contract for filling an existing GuidesActivity's injected members in place.
 */
package app.di3;

import com.zenrenix.obsavan.ui.guides.GuidesActivity;

public interface GuidesActivityMembersInjector {
    void injectMembers(GuidesActivity activity);
}
