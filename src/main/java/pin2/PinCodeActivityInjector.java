/*
 * Static setters that assign a PinCodePresenter and a PinCodeView directly to a PinCodeActivity's
 * fields.
 */
package pin2;

import com.zenrenix.obsavan.ui.pin_code.PinCodeActivity;

public abstract class PinCodeActivityInjector {

    public static void setPresenter(PinCodeActivity activity, PinCodePresenter presenter) {
        activity.presenter = presenter;
    }

    public static void setView(PinCodeActivity activity, PinCodeView view) {
        activity.view = view;
    }
}
