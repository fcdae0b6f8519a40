/*
 * Creates a new GcSettings with no dependencies each time the container calls create.
 */
package app.di2;

import app.di.GcSettings;
import components.DependencyContainer;
import components.InstanceFactory;

public final class EmptyComponentFactory implements InstanceFactory {
    @Override
    public final Object create(DependencyContainer container) {
        return new GcSettings();
    }
}
