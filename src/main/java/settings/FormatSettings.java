package settings;

import app.customization.CustomizationManager;

/**
 * How the map shows the order's addresses, from the customization. Nothing is cached: each call
 * reads the customization again.
 */
public class FormatSettings {
    private static FormatSettings instance;

    public static FormatSettings getInstance() {
        if (instance == null) {
            instance = new FormatSettings();
        }
        return instance;
    }

    /** Address markers stay on the map even while an address is incomplete or for delivery groups. */
    public boolean isMapAddressesEnabled() {
        return CustomizationManager.getInstance().getBoolean("show_addresses_on_map");
    }

    /** The stops between departure and destination get no markers of their own. */
    public boolean isIntermediateAddressesHidden() {
        return CustomizationManager.getInstance().getBoolean("hide_intermediate_addresses_on_map");
    }
}
