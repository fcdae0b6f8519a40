/*
 * Creates an ML Kit ModelFileHelper from the ServiceLocator registered in the container.
 */
package app.di2;

import app.di.ServiceLocator;
import components.DependencyContainer;
import components.InstanceFactory;

public final class HcComponentFactory implements InstanceFactory {
    @Override
    public final Object create(DependencyContainer container) {
        return new com.google.mlkit.common.sdkinternal.model.ModelFileHelper((ServiceLocator) container.get(ServiceLocator.class));
    }
}
