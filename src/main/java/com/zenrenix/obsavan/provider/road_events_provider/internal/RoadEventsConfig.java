/*
 * Reads the "use_road_events" flag from the app-wide customization settings each time it is asked.
 */
package com.zenrenix.obsavan.provider.road_events_provider.internal;

import app.customization.CustomizationManager;

public class RoadEventsConfig
{
    public boolean isEnabled()
    {
        return CustomizationManager.getInstance().getBoolean("use_road_events");
    }
}
