/*
 * PIN presenter contract: adds a listener, code reset and request, and back handling to lifecycle
 * callbacks.
 */
package pin2;

import app.ui.base2.LifecycleListener;

public interface PinCodePresenter extends LifecycleListener {
    void attachListener(PinCodeListener listener);
    void resetCode();
    void requestCode();
    void onBackPressed();
}
