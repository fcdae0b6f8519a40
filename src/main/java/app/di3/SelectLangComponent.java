/*
 * Wires a SelectLangActivity with a presenter and a view built from one SelectLangModule. The
 * Builder accepts a non-null module, and build() wraps it in Impl. Each injectMembers call gives
 * that module to both factories and passes the results to SelectLangActivityBinder, in
 * presenter-then-view order. Every activity a single injector handles draws from the same module.
 */
package app.di3;

import static dagger.internal.Preconditions.checkBuilderRequirement;
import static dagger.internal.Preconditions.checkNotNull;

import app.di.SelectLangModule;
import app.di.SelectLangPresenterModule_ProvidePresenterFactory;
import app.di.SelectLangViewModule_ProvideViewFactory;
import app.langselect.SelectLangActivityBinder;

import com.zenrenix.obsavan.ui.select_lang.SelectLangActivity;

public abstract class SelectLangComponent {

    public static Builder builder() {
        return new Builder();
    }

    public static final class Impl implements SelectLangActivityInjector {
        public final Impl self = this;
        public final SelectLangModule module;

        public Impl(SelectLangModule moduleParam) {
            this.module = moduleParam;
        }

        @Override
        public void injectMembers(SelectLangActivity selectLangActivity) {
            injectSelectLangActivity(selectLangActivity);
        }

        public final SelectLangActivity injectSelectLangActivity(SelectLangActivity instance) {
            SelectLangActivityBinder.setPresenter(instance,
                    SelectLangPresenterModule_ProvidePresenterFactory.providePresenter(module));
            SelectLangActivityBinder.setView(instance,
                    SelectLangViewModule_ProvideViewFactory.provideView(module));

            return instance;
        }
    }

    public static final class Builder {
        public SelectLangModule module;

        public Builder() {
        }

        /**
         * A null argument throws NullPointerException; a second call replaces the earlier module.
         */
        public SelectLangComponent.Builder setModule(SelectLangModule module) {
            this.module = checkNotNull(module);
            return this;
        }

        /**
         * Returns the interface type, and fails with IllegalStateException if no module was set.
         */
        public SelectLangActivityInjector build() {
            checkBuilderRequirement(module, SelectLangModule.class);
            return new Impl(module);
        }
    }
}
