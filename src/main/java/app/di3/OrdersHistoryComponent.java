/*
 * Wires OrdersHistoryActivity. builder() starts a Builder, module() stores a non-null
 * OrdersHistoryModule, and build() checks it and returns an Impl. inject() creates the presenter,
 * then the list view, and passes each through OrdersHistoryActivityInjector.
 */
package app.di3;

import static dagger.internal.Preconditions.checkBuilderRequirement;
import static dagger.internal.Preconditions.checkNotNull;

import app.di.OrdersHistoryModule;
import app.orders_history.ui.OrdersHistoryActivityInjector;

import com.zenrenix.obsavan.ui.orders_history.OrdersHistoryActivity;

import dagger.internal.Preconditions;

/**
 * Builder and injector of the orders history screen: the presenter and the list view come from
 * the module.
 */
public abstract class OrdersHistoryComponent {

    public static Builder builder() {
        return new Builder();
    }

    public static final class Impl {
        public final OrdersHistoryModule module;

        public Impl(OrdersHistoryModule moduleParam) {
            this.module = moduleParam;
        }

        /**
         * The presenter is created and injected before the view is created. A null from either
         * create method throws, so if only the view is null, the presenter stays set.
         */
        public void inject(OrdersHistoryActivity instance) {
            OrdersHistoryActivityInjector.injectHistoryPresenter(instance,
                    Preconditions.checkNotNullFromProvides(module.createOrdersHistoryPresenter()));
            OrdersHistoryActivityInjector.injectHistoryView(instance,
                    Preconditions.checkNotNullFromProvides(module.createOrdersHistoryView()));
        }
    }

    public static final class Builder {
        public OrdersHistoryModule module;

        public OrdersHistoryComponent.Builder module(OrdersHistoryModule module) {
            this.module = checkNotNull(module);
            return this;
        }

        /**
         * Throws IllegalStateException if module() was not called. Each Impl shares the one
         * module, but every inject call makes new presenter and view objects.
         */
        public Impl build() {
            checkBuilderRequirement(module, OrdersHistoryModule.class);
            return new Impl(module);
        }
    }
}
