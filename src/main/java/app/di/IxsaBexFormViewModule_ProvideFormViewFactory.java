/*
 * Supplies the IxsaBexView2 from IxsaBexModule.createIxsaBexView(), built as an IxsaBexView; a
 * null result fails Dagger's non-null check.
 */
package app.di;

import app.ixsabex.IxsaBexView2;

import dagger.internal.Preconditions;

public final class IxsaBexFormViewModule_ProvideFormViewFactory {
    private IxsaBexFormViewModule_ProvideFormViewFactory() {
    }

    public static IxsaBexView2 provideFormView(IxsaBexModule module) {
        return Preconditions.checkNotNullFromProvides(module.createIxsaBexView());
    }
}
