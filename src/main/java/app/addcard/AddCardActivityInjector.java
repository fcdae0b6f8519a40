/*
 * Static setters that write an AddCardView and an AddCardPresenter straight into an
 * AddCardActivity's fields, with no checks on either value.
 */
package app.addcard;

import com.zenrenix.obsavan.ui.add_card.AddCardActivity;
import com.zenrenix.obsavan.ui.add_card.AddCardPresenter;

public abstract class AddCardActivityInjector {
    public static void injectView(AddCardActivity instance, AddCardView view) {
        instance.view = view;
    }

    public static void injectPresenter(AddCardActivity instance, AddCardPresenter presenter) {
        instance.presenter = presenter;
    }

}
