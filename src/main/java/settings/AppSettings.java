package settings;

import com.zenrenix.obsavan.provider.road_events_provider.internal.RoadEventsConfig;

import app.customization.CustomizationManager;

/**
 * App-wide display and order settings from the customization. Nothing is cached: each call reads
 * the customization again, so a reload takes effect at once.
 */
public class AppSettings {
    private static AppSettings instance;

    public static AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }

    /** A pre-order takes a day, not a time: its departure is the start of that day. */
    public boolean isDateOnlyDeparture() {
        return CustomizationManager.getInstance().getBoolean("use_date_only_departure");
    }

    public boolean useSmileRatingIcon() {
        return CustomizationManager.getInstance().getBoolean("use_smile_rating_icon");
    }

    public boolean isRoadEventsEnabled() {
        return new RoadEventsConfig().isEnabled();
    }

    public boolean isAnimationEnabled() {
        return !CustomizationManager.getInstance().getBoolean("disable_animation");
    }

    public boolean isCommentScreenEnabled() {
        return CustomizationManager.getInstance().getBoolean("use_comment_screen");
    }

    public boolean isDraraRexPanelHidden() {
        return CustomizationManager.getInstance().getBoolean("hide_crew_types_panel");
    }

    public boolean isDepartTimeHidden() {
        return CustomizationManager.getInstance().getBoolean("hide_depart_time");
    }

    public boolean isJaldaToEstimateEnabled() {
        return CustomizationManager.getInstance().getBoolean("use_special_transport_estimate");
    }

    public boolean isJaldaToSelectable() {
        return CustomizationManager.getInstance().getBoolean("special_transport_selectable");
    }

    /** Cashless payment as a whole; PaymentManager checks the card and client rules after it. */
    public boolean isPaymentsEnabled() {
        return CustomizationManager.getInstance().getBoolean("use_cashless_payment");
    }
}
