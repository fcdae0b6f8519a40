/*
 * Obtains the GcProvider through its static create method instead of a constructor.
 */
package app.di2;

import app.di.GcProvider;
import components.DependencyContainer;
import components.InstanceFactory;

public final class StaticGcFactory implements InstanceFactory {
    @Override
    public final Object create(DependencyContainer container) {
        return GcProvider.create();
    }
}
