/*
 * Declares the sharing screen's surface for its presenter: four separately set text lines, an
 * image load that reports to a Callback, the share button's handler and enabled state, and an info
 * message with a close callback.
 */
package app.sharing.wiring;

import android.widget.ImageView;

import app.ui.base2.Callback;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public interface SharingView {
    void loadImage(ImageView imageView, Callback callback);

    void setFirstLineValue(String value);

    void setFourLineValue(String value);

    void setSecondLineValue(String value);

    void setShareClickHandler(Function0<Unit> handler);

    void setShareEnabled(boolean enabled, Function0<Unit> handler);

    void setThirdLineValue(String value);

    void showInfoMessage(String message, Function0<Unit> onClose);
}
