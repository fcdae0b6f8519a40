/*
 * Static setters that write a presenter and a view straight into an AboutActivity's fields, with
 * no null check.
 */
package app.about.bindings;

import com.zenrenix.obsavan.ui.about.AboutActivity;
import com.zenrenix.obsavan.ui.about.AboutPresenter;

public abstract class AboutActivityBinder {
    public static void setPresenter(AboutActivity instance, AboutPresenter value) {
        instance.presenter = value;
    }

    public static void setView(AboutActivity instance, AboutView value) {
        instance.view = value;
    }
}
