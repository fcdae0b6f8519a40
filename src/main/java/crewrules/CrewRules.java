package crewrules;

import app.customization.CustomizationManager;

/**
 * Crew display and polling rules from the customization. Nothing is cached: each call reads the
 * customization again, so a reload takes effect at once.
 */
public final class CrewRules {

    /** Used while the customization names no poll interval, so polling never spins. */
    private static final long DEFAULT_POLL_INTERVAL_MILLIS = 5000L;

    private CrewRules() {
    }

    private static CustomizationManager customization() {
        return CustomizationManager.getInstance();
    }

    /** Milliseconds between two loads of the crews around the departure address. */
    public static long getPollInterval() {
        long interval = customization().getLong("crews_poll_interval");
        return interval > 0 ? interval : DEFAULT_POLL_INTERVAL_MILLIS;
    }

    public static int getCrewPageSize() {
        return customization().getInt("crews_page_size");
    }

    public static int getCrewLimit() {
        return customization().getInt("crews_limit");
    }

    /** 0 and 1 are the modes that CrewUtils and MainActivity tell apart. */
    public static int getCrewMode() {
        return customization().getInt("crews_mode");
    }

    public static double getDelaySeconds() {
        return customization().getDouble("crews_delay_seconds");
    }

    public static boolean isShowCrewsEnabled() {
        return customization().getBoolean("show_crews");
    }

    public static boolean isCrewRouteEnabled() {
        return customization().getBoolean("show_crew_route");
    }

    public static boolean isCrewTypeEnabled() {
        return customization().getBoolean("show_crew_type");
    }

    public static boolean isShowCrewPhotoEnabled() {
        return customization().getBoolean("show_crew_photo");
    }

    public static boolean isShowCrewRatingEnabled() {
        return customization().getBoolean("show_crew_rating");
    }

    public static boolean isShowCrewDistanceEnabled() {
        return customization().getBoolean("show_crew_distance");
    }

    public static boolean isShowCrewCarEnabled() {
        return customization().getBoolean("show_crew_car");
    }

    public static boolean isShowDriverNameEnabled() {
        return customization().getBoolean("show_driver_name");
    }

    public static boolean isCrewCallsEnabled() {
        return customization().getBoolean("allow_crew_calls");
    }

    public static boolean isCrewAutoRefreshEnabled() {
        return customization().getBoolean("crews_auto_refresh");
    }
}
