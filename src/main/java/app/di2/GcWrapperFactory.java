/*
 * Wraps the GcProvider taken from the container in a new GcWrapper on each create call.
 */
package app.di2;

import app.di.GcProvider;
import app.di.GcWrapper;
import components.DependencyContainer;
import components.InstanceFactory;

public final class GcWrapperFactory implements InstanceFactory {
    @Override
    public final Object create(DependencyContainer container) {
        return new GcWrapper((GcProvider) container.get(GcProvider.class));
    }
}
