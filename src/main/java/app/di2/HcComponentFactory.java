package app.di2;

import app.di.ServiceLocator;
import components.DependencyContainer;
import components.InstanceFactory;

public final class HcComponentFactory implements InstanceFactory {
    @Override
    public final Object create(DependencyContainer container) {
        // The cast assumes ServiceLocator is bound in the container.
        return new hc.a_2((ServiceLocator) container.get(ServiceLocator.class));
    }
}
