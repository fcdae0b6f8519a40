package app.settings2;

import com.zenrenix.obsavan.ui.settings.SettingsActivity;
import com.zenrenix.obsavan.ui.settings.SettingsItemsView;

/** Static setters for the fields of SettingsActivity that its component fills. */
public abstract class SettingsActivityInjector {
    public static void injectPresenter(SettingsActivity instance,
                                       com.zenrenix.obsavan.ui.settings.SettingsView presenter) {
        instance.presenter = presenter;
    }

    public static void injectView(SettingsActivity instance, SettingsItemsView view) {
        instance.view = view;
    }
}
