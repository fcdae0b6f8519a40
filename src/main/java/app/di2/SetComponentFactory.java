/*
 * Gathers the set of HandlerRegistry.Entry objects registered in the container, such as the one
 * FcSetFactory makes, into one HandlerRegistry.
 */
package app.di2;

import app.dispatch.HandlerRegistry;
import components.DependencyContainer;
import components.InstanceFactory;

import java.util.Set;

public final class SetComponentFactory implements InstanceFactory {
    @Override
    public final Object create(DependencyContainer container) {
        Set<HandlerRegistry.Entry> set = container.getSet(HandlerRegistry.Entry.class);
        return new HandlerRegistry(set);
    }
}
