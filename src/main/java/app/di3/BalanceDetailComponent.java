package app.di3;

import static dagger.internal.Preconditions.checkBuilderRequirement;
import static dagger.internal.Preconditions.checkNotNull;
import static dagger.internal.Preconditions.checkNotNullFromProvides;

import app.balancedetail.BalanceDetailActivityInjector;
import app.di.BalanceDetailModule;

import com.zenrenix.obsavan.ui.balance_detail.BalanceDetailActivity;

/**
 * Holds the builder and injector for the balance history screen. It is abstract and is never
 * instantiated itself.
 */
public abstract class BalanceDetailComponent {

    public static Builder builder() {
        return new Builder();
    }

    public static final class Impl {
        public final BalanceDetailModule module;

        public Impl(BalanceDetailModule moduleParam) {
            this.module = moduleParam;
        }

        /** The presenter goes in before the view, and both are built from this injector's module. */
        public void inject(BalanceDetailActivity instance) {
            BalanceDetailActivityInjector.injectPresenter(instance,
                    checkNotNullFromProvides(module.createBalanceDetailPresenter()));
            BalanceDetailActivityInjector.injectView(instance,
                    checkNotNullFromProvides(module.createBalanceDetailView()));
        }
    }

    public static final class Builder {
        public BalanceDetailModule module;

        public Builder balanceDetailModule(BalanceDetailModule module) {
            this.module = checkNotNull(module);
            return this;
        }

        public Impl build() {
            checkBuilderRequirement(module, BalanceDetailModule.class);
            return new Impl(module);
        }
    }
}
