/*
 * Produces a HandlerRegistry.Entry that pairs DispatchHandler.class with a provider of
 * MlKitCommonContext, not with a ready instance.
 */
package app.di2;

import app.dispatch.DispatchHandler;
import app.dispatch.HandlerRegistry;
import app.mlkit.common.MlKitCommonContext;
import components.DependencyContainer;
import components.InstanceFactory;

public final class FcSetFactory implements InstanceFactory {
    @Override
    public final Object create(DependencyContainer container) {
        return new HandlerRegistry.Entry(DispatchHandler.class, container.getProvider(MlKitCommonContext.class));
    }
}
