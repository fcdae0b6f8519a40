package app.company;

import com.google.gson.JsonObject;

import app.customization.CustomizationManager;

/**
 * Static accessors over customization keys. Every call looks the value up again, so this class
 * caches nothing.
 */
public abstract class AppConfig {

    /**
     * Returns current app subsection link.
     */
    public static String getAboutSubsectionLink() {
        // Key strings must match the customization keys exactly.
        return CustomizationManager.getInstance().getString("about_app_subsection_link");
    }

    /**
     * Returns current app subsection title.
     */
    public static String getAboutSubsectionTitle() {
        return CustomizationManager.getInstance().getString("about_app_subsection_title");
    }

    /**
     * Returns current about app text.
     */
    public static String getAboutApp() {
        return CustomizationManager.getInstance().getString("about_app");
    }

    /**
     * Returns current chat links.
     */
    public static JsonObject getChatsLinks() {
        return CustomizationManager.getInstance().getObject("chats_links");
    }

    /**
     * Returns true if connecting client and dispatcher is enabled.
     */
    public static boolean isConnectClientAndDispatcherEnabled() {
        return CustomizationManager.getInstance().getBoolean("use_connect_client_and_dispatcher");
    }

}
