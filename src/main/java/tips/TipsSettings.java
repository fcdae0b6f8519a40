/*
 * Each method reads one boolean from the customization at call time, so reloading the
 * customization changes the answers without any caching here.
 */
package tips;

import app.customization.CustomizationManager;

/**
 * Tips switches from the customization, asked again on each call like PaymentSettings.
 */
public abstract class TipsSettings {
    public static boolean isEnabled() {
        return CustomizationManager.getInstance().getBoolean("tips_enable");
    }

    public static boolean isCardEnabled() {
        return CustomizationManager.getInstance().getBoolean("tips_card_enable");
    }

    public static boolean isAfterTripEnabled() {
        return CustomizationManager.getInstance().getBoolean("tips_after_trip_enable");
    }

    public static boolean isGooglePayEnabled() {
        return CustomizationManager.getInstance().getBoolean("tips_gpay_enable");
    }

    /**
     * Each switch is read on its own; no method checks isEnabled first, so callers have to combine
     * them.
     */
    public static boolean isSberPayEnabled() {
        return CustomizationManager.getInstance().getBoolean("tips_sberpay_enable");
    }
}
