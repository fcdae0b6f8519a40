/*
 * Builds a GcFormatter around the container's provider for GcSettings, not around a settings
 * instance.
 */
package app.di2;

import app.di.GcFormatter;
import app.di.GcSettings;
import components.DependencyContainer;
import components.InstanceFactory;

public final class GcProviderFactory implements InstanceFactory {
    @Override
    public final Object create(DependencyContainer container) {
        return new GcFormatter(container.getProvider(GcSettings.class));
    }
}
