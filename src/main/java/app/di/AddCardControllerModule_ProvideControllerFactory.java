/*
 * Supplies the AddCardPresenter from AddCardModule.createController(); the private constructor
 * leaves only the static method, and a null result fails Dagger's check.
 */
package app.di;

import com.zenrenix.obsavan.ui.add_card.AddCardPresenter;

import dagger.internal.Preconditions;

public final class AddCardControllerModule_ProvideControllerFactory {
    private AddCardControllerModule_ProvideControllerFactory() {
    }

    public static AddCardPresenter provideController(AddCardModule module) {
        return Preconditions.checkNotNullFromProvides(module.createController());
    }
}
