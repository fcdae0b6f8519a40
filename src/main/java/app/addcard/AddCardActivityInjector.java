package app.addcard;

import com.zenrenix.obsavan.ui.add_card.AddCardActivity;
import com.zenrenix.obsavan.ui.add_card.AddCardController;

public abstract class AddCardActivityInjector {
    /**
     * Writes the activity field directly; it has to be reachable from this package.
     */
    public static void injectView(AddCardActivity instance, AddCardView view) {
        instance.addCardView = view;
    }

    public static void injectController(AddCardActivity instance, AddCardController controller) {
        instance.presenter = controller;
    }

}
