/*
 * Builds an MlKitCommonContext from the container's ServiceLocator, cast from the object the
 * container returns for that class.
 */
package app.di2;

import app.di.ServiceLocator;
import app.mlkit.common.MlKitCommonContext;
import components.DependencyContainer;
import components.InstanceFactory;

public final class EcComponentFactory implements InstanceFactory {
    @Override
    public final Object create(DependencyContainer container) {
        return new MlKitCommonContext((ServiceLocator) container.get(ServiceLocator.class));
    }
}
