/*
 * Returns the GuidesView from GuidesModule.createView(), a GuidesView2 on the module's context;
 * the private constructor leaves only this static method.
 */
package app.di;

import com.zenrenix.obsavan.ui.guides.GuidesView;

import dagger.internal.Preconditions;

public final class GuidesViewModule_ProvideGuidesViewFactory {
    private GuidesViewModule_ProvideGuidesViewFactory() {
    }

    public static GuidesView provideGuidesView(GuidesModule module) {
        return Preconditions.checkNotNullFromProvides(module.createView());
    }
}
